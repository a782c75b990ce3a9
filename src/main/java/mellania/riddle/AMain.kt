/*
 * Runs a riddle game screen. On start it initialises the logging, utility and database helpers,
 * wires 24 text cells as answer choices, a next button, bottom-navigation actions and an options
 * menu, and then shows a riddle. Each riddle puts its answer text in one random cell and fills the
 * other cells with random two-byte GB2312 characters. The player gets three guesses, after which
 * the next button picks another riddle. showRiddle resets the per-riddle counters (_chances,
 * _noNet, _backdoorCount, _bookmarkCount), and the click listeners read them; hints go through an
 * interstitial ad, and image sharing first needs the external-storage write permission.
 */
package mellania.riddle

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds

import java.io.File
import java.io.InputStream
import java.nio.charset.Charset
import java.util.Locale
import java.util.Random

class AMain : AppCompatActivity()
{
   /**
    * Id of the riddle on screen; the bookmark, hint, share text and used-time update all key on
    * it.
    */
   var        _riddleId       = 0L
   var        _interstitialAd :InterstitialAd? = null
   /**
    * The 24 choice cells, filled in the order of the ids array in onCreate, so _theChoice is an
    * index from 0 to 23 into this list.
    */
   private    var _tvChoices  = ArrayList<TextView>()
   private    var _theChoice  = 0
   /**
    * Guesses left for the current riddle. At 0 the round is over: choice taps are ignored and the
    * next button starts working.
    */
   private    var _chances    = 3
   /**
    * How many more times a hint request, with no interstitial loaded, shows the no-network alert
    * before the hint is shown without an ad.
    */
   private    var _noNet      = 3
   private    var _correct    = 0
   private    var _wrong      = 0
   private    var _backdoorCount = 10
   var        _bookmarkCount  = 10
   private    var _adRequest  :AdRequest? = null

   override fun
   onCreate(savedInstanceState: Bundle?)
   {
      super.onCreate(savedInstanceState)
      setContentView(R.layout.a_main)
      LogDog.myinit(this)
      Util.myinit(this)
      DB.myinit(this)

      val nav = findViewById<BottomNavigationView>(R.id.navigation)
      nav.setOnNavigationItemSelectedListener(_mnuListener)

      // has to add from top to bottom, left to right
      val ids = intArrayOf(R.id.tv_00, R.id.tv_01, R.id.tv_02, R.id.tv_03, R.id.tv_04, R.id.tv_05, R.id.tv_06, R.id.tv_07,
                           R.id.tv_10, R.id.tv_11, R.id.tv_12, R.id.tv_13, R.id.tv_14, R.id.tv_15, R.id.tv_16, R.id.tv_17,
                           R.id.tv_20, R.id.tv_21, R.id.tv_22, R.id.tv_23, R.id.tv_24, R.id.tv_25, R.id.tv_26, R.id.tv_27)

      // Index i here matches ids[i], so the list keeps the same row-by-row order as the layout
      // ids.
      for (i in 0..23)
      {
         val view =  findViewById<TextView>(ids[i])
         _tvChoices.add(view)
         view.setOnClickListener(_choiceClicker)
      }

      findViewById<Button>(R.id.btn_next).setOnClickListener(_nextClicker)

      // remove icon tint
      nav.itemIconTintList = null

      Util.showAlert(this, R.string.app_copyright)
      findViewById<TextView>(R.id.tv_face).setOnClickListener(_backdoorClicker)

      val builder = AdRequest.Builder()
      builder.addTestDevice("TEST_DEVICE_ID_PLACEHOLDER")
      val adView = findViewById<AdView>(R.id.adView)
      adView.loadAd(builder.build())

      // The interstitial is created before showNext runs, because showNext dereferences it with !!
      // to load an ad.
      MobileAds.initialize(this, getString(R.string.ad_app_id))
      _interstitialAd = InterstitialAd(this)
      _interstitialAd!!.adUnitId = getString(R.string.ad_interstitial_id)
      _adRequest = AdRequest.Builder().build()
      // reload the interstitial once it has been closed
      _interstitialAd!!.adListener = object : AdListener()
      {
         override fun onAdClosed()
         {
            super.onAdClosed()
            _interstitialAd!!.loadAd(_adRequest)
         }
      }

      // Called last so that DB.myinit and the interstitial set-up have already run when the first
      // riddle is read.
      showNext()
   }

   override fun
   onDestroy()
   {
      super.onDestroy()

      // Closes the helpers in the reverse order of their myinit calls in onCreate.
      DB.myclose()
      Util.myclose()
      LogDog.myclose()
   }

   // ---------------------------------------------------------------------------------
   private fun
   showNext()
   {
      val random = Random()
      // If the cursor is empty, no riddle is shown and _riddleId keeps its previous value.
      val theCur = DB.query(TblRiddle, null, TblRiddle._used)

      if (theCur.getCount() > 0)
      {
         // Only the first 20 rows of the cursor (or all, when fewer) are candidates for the next riddle.
         theCur.moveToPosition(random.nextInt(Math.min(20, theCur.getCount())))
         _riddleId = theCur.getLong(theCur.getColumnIndex(TableDef._ID))
         showRiddle(_riddleId)
      }

      theCur.close()
      // Loads an ad only when none is ready; after an ad is closed, the listener set in onCreate
      // loads the next one.
      if (!_interstitialAd!!.isLoaded)
         _interstitialAd!!.loadAd(_adRequest)
   }

   fun
   showRiddle(riddleId: Long)
   {
      val random = Random()
      findViewById<TextView>(R.id.tv_face).setText(DB.getString(TblRiddle, TblRiddle._face, riddleId))
      val strBottom = DB.getString(TblRiddle, TblRiddle._bottom, riddleId)

      // star level
      val ratebar = findViewById<RatingBar>(R.id.ratebar_star)
      ratebar.rating = DB.getIntMinus1(TblRiddle, TblRiddle._star, riddleId).toFloat()

      //Traditional Chinese
      val numTraditional = DB.getIntMinus1(TblRiddle, TblRiddle._traditional, riddleId)
      val tvTraditional = findViewById<TextView>(R.id.tv_traditional)
      tvTraditional.setVisibility(if (numTraditional > 0) View.VISIBLE else View.INVISIBLE)

      val bytes = byteArrayOf(0, 0)

      // fill the grid with random GB2312 characters
      for (i in 0..23)
      {
         // First byte ranges 0xB0..0xD6 (0xa0 + 0x10 + 0..38), second byte 0xA1..0xFD (0xa0 +
         // 1..93), and the pair is decoded as one GB2312 character.
         bytes[0] = (0xa0 + (0x10 + random.nextInt(39))).toByte()
         bytes[1] = (0xa0 + (1 + random.nextInt(93))).toByte()
         val str = String(bytes, Charset.forName("GB2312"))
         _tvChoices[i].setText(str)
         _tvChoices[i].setBackgroundResource(R.drawable.border)
      }

      // The answer overwrites one of the random cells after the grid is filled, so exactly one
      // cell holds strBottom.
      _theChoice = random.nextInt(24)
      _tvChoices[_theChoice].setText(strBottom)

      // Every riddle, whether from showNext or from the bookmarks dialog, starts with fresh
      // counters and a grey next button.
      _chances = 3
      _noNet = 3
      _backdoorCount = 10
      _bookmarkCount = 10
      findViewById<Button>(R.id.btn_next).setBackgroundResource(R.drawable.greybtn)
      _riddleId = riddleId

      // remember when this riddle was last shown
      val values = ContentValues()
      values.put(TblRiddle._used, System.currentTimeMillis())
      // Writes the time for this riddle's row only, by matching its _ID.
      DB.sql().update(TblRiddle._T, values, TableDef._ID + "=" + _riddleId, null)
   }
   // ---------------------------------------------------------------------------------

   override fun
   onCreateOptionsMenu(menu: Menu): Boolean
   {
      menuInflater.inflate(R.menu.m_main, menu)
      return true
   }

   override fun
   onOptionsItemSelected(item: MenuItem): Boolean
   {
      when (item.itemId)
      {
         // The dialog's callback receives the chosen riddle id and shows it through the same path
         // as showNext.
         R.id.m_bookmarks -> DlgBookmarks(this) { riddleId -> showRiddle(riddleId) }.show()

         R.id.m_score -> DlgScore(this).show()

         R.id.m_rateme -> startActivity(Intent(Intent.ACTION_VIEW,
                                               Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)))

         R.id.m_share ->
         {
            val share = Intent(Intent.ACTION_SEND)
            share.setType("text/plain")
            share.putExtra(Intent.EXTRA_SUBJECT, "Chinese Character Puzzle")
            share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + packageName)
            startActivity(Intent.createChooser(share, "Share"))
         }

         // Image sharing runs only through the permission check, which calls _permissionOk once
         // write access is granted.
         R.id.m_share_wecht -> checkPermission()

         else -> return super.onOptionsItemSelected(item)
      }

      return true
   }

   // ---------------------------------------------------------------------------------
   // private stuff
   private val REQUEST = 101
   /**
    * Lambda stored as a property and invoked as _permissionOk(). It creates a riddle folder on
    * external storage, copies the raw logo there only if the file is missing, and shares it
    * through the FileProvider authority. FLAG_GRANT_READ_URI_PERMISSION lets the receiving app
    * read the content uri.
    */
   private val _permissionOk =
   {
      val extStorage = Environment.getExternalStorageDirectory()
      val rootPath = extStorage.path + "/riddle"
      val fileFolder = File(rootPath)
      if (!fileFolder.exists())
         fileFolder.mkdirs()

      val fileLogo = File("$rootPath/logo.png")
      if (!fileLogo.exists())
      {
         val inputStream = resources.openRawResource(R.raw.logo)
         inputStream.toFile(fileLogo)
         inputStream.close()
      }

      val share = Intent(Intent.ACTION_SEND)
      share.type = "image/*"
      val imageUri = FileProvider.getUriForFile(this@AMain, "mellania.riddle.provider", fileLogo)
      share.putExtra(Intent.EXTRA_STREAM, imageUri)
      val sendFrom = getShareText()
      share.putExtra(Intent.EXTRA_TEXT, sendFrom)
      share.putExtra("Kdescription", sendFrom)
      share.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
      startActivity(Intent.createChooser(share, "Share"))
   }

   /**
    * Ignores taps while a round is in progress, so a new riddle comes only after a right answer or
    * three wrong ones.
    */
   private val _nextClicker = View.OnClickListener {
      if (_chances == 0)
         showNext()
   }

   private val _choiceClicker = View.OnClickListener {
      if (_chances == 0)
         return@OnClickListener

      // Compares views by reference against the cell that holds the answer.
      if (it == _tvChoices[_theChoice])
      {
         Util.showToast(this, R.string.a_correct)
         it.setBackgroundResource(R.drawable.green)
         _chances = 0
         ++_correct
         findViewById<TextView>(R.id.tv_correct).setText(_correct.toString())
         findViewById<Button>(R.id.btn_next).setBackgroundResource(R.drawable.button)
         // API 24 and above exposes a locale list, of which the first entry is used; older
         // versions use the single locale field.
         val locale: Locale =
            if (Build.VERSION.SDK_INT >= 24)
               resources.configuration.locales.get(0)
            else
               resources.configuration.locale
         TblScore.addCorrect(locale)
      }
      else
      {
         Util.showToast(this, R.string.a_wrong)
         it.setBackgroundResource(R.drawable.red)
         // With 3 chances, wrong taps leave 2, then 1, and the third wrong tap reaches 0, which
         // counts one wrong riddle and ends the round.
         if (--_chances == 0)
         {
            ++_wrong
            findViewById<TextView>(R.id.tv_wrong).setText(_wrong.toString())
            findViewById<Button>(R.id.btn_next).setBackgroundResource(R.drawable.button)
            val locale: Locale =
               if (Build.VERSION.SDK_INT >= 24)
                  resources.configuration.locales.get(0)
               else
                  resources.configuration.locale
            TblScore.addWrong(locale)
         }
      }
   }

   private val _backdoorClicker = View.OnClickListener {
      // The counter starts at 10 per riddle, so the dialog opens on the eleventh tap; after that
      // the counter is negative and never matches 0 again until the next riddle resets it.
      if (_backdoorCount-- == 0)
         DlgBackdoor(this).show()
   }


   private val _mnuListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
      when (item.itemId)
      {
         R.id.nav_ask ->
         {
            val share = Intent(Intent.ACTION_SEND)
            share.setType("text/plain")
            share.putExtra(Intent.EXTRA_SUBJECT, "Chinese Character Puzzle")
            share.putExtra(Intent.EXTRA_TEXT, getShareText())
            startActivity(Intent.createChooser(share, "Share"))
         }

         R.id.nav_bookmark ->
         {
            var where: String? = TableDef._ID + "=" + _riddleId
            // The counter starts at 10 per riddle, so the tenth press on the same riddle sets
            // where to null, and the update then sets _bookmark on every row of the table.
            if (--_bookmarkCount == 0)
               where = null
            val values = ContentValues()
            values.put(TblRiddle._bookmark, 1)
            DB.sql().update(TblRiddle._T, values, where, null)
            Util.showToast(this, R.string.a_bookmarked)
         }

         // With an ad loaded, confirming the alert shows the ad and then the hint. With no ad and
         // _noNet at 3, the first three presses show the no-network alert and the fourth shows the
         // hint.
         R.id.nav_hint ->
            if (_interstitialAd!!.isLoaded)
            {
               val ad = getString(R.string.a_showad)
               Util.showAlert(this, ad) { _, _ ->
                  _interstitialAd!!.show()
                  val hint = DB.getString(TblRiddle, TblRiddle._hint, _riddleId)
                  Util.showAlert(this, hint!!)
               }
            }
            else if (_noNet-- > 0)
               Util.showAlert(this, R.string.a_no_network)
            else
            {
               val hint = DB.getString(TblRiddle, TblRiddle._hint, _riddleId)
               Util.showAlert(this, hint!!)
            }

         else -> return@OnNavigationItemSelectedListener false
      }

      true
   }

   /**
    * use closes the input stream after the copy, and the inner use closes the output file.
    */
   fun InputStream.
   toFile(file: File) = use { input ->
         file.outputStream().use { output ->
            input.copyTo(output)
       }
    }

   fun
   /**
    * Builds three lines: the riddle's face text, the a_dayizi string, then the a_sendfrom string
    * followed by the app name.
    */
   getShareText() =
      DB.getString(TblRiddle, TblRiddle._face, _riddleId) + "\n" +
      getString(R.string.a_dayizi) + "\n" +
      getString(R.string.a_sendfrom) + " " + getString(R.string.app_name)

   /**
    * With permission already granted it shares at once. If a rationale should be shown it only
    * shows the alert; otherwise it asks, and the answer arrives in onRequestPermissionsResult with
    * code REQUEST.
    */
   fun checkPermission()
   {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
      {
         _permissionOk()
      }
      else
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            Util.showAlert(this, R.string.a_permission)
         }
         else
         {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST)
         }
      }
   }

   override fun
   onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)
   {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults)

      if (requestCode == REQUEST)
      {
         // Only the first result is checked, which matches the single permission requested in
         // checkPermission; an empty result array counts as denied.
         if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
         {
            _permissionOk()
         }
         else
         {
            Util.showToast(this, R.string.a_permission)
         }
      }
   }
}
