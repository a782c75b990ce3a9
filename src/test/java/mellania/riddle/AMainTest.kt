/*
 * Drives the riddle activity AMain under Robolectric and checks its screen, its database and the
 * dialogs and intents it produces. Each test gets a fresh activity from start(), which records the
 * controller so that destroy() can tear every activity down after the test and reset the default
 * time zone that scores() changes. The helpers read the database through DB with TblRiddle and
 * TblScore, find the 24 answer cells by resource name, and fetch the latest toast, alert, dialog
 * or started intent from Robolectric's shadows. Most tests rely on a first start importing 29
 * riddles, with known faces, hints and stars for the low IDs.
 */
package mellania.riddle

import android.Manifest
import android.app.Dialog
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class AMainTest {
    private val controllers = ArrayList<ActivityController<AMain>>()

    /**
     * setup() takes the activity through create, start and resume before get() returns it.
     */
    private fun start(): AMain = Robolectric.buildActivity(AMain::class.java).also { controllers += it }.setup().get()

    @After
    fun destroy() {
        controllers.forEach { it.destroy() }
        // With null, the next TimeZone.getDefault() falls back to the JVM's own zone, which undoes
        // the zone that scores() sets.
        TimeZone.setDefault(null)
    }

    /**
     * Counts the rows of t that match where, or all rows when where is null.
     */
    private fun count(t: TableDef = TblRiddle, where: String? = null) = DB.getIntMinus1(t, "COUNT(*)", where)

    private val bookmarked = TblRiddle._bookmark + "=1"

    /**
     * Gives the resource ID that the view's background drawable was inflated from, so tests can
     * compare it with R.drawable values.
     */
    private fun bg(view: View) = shadowOf(view.background).createdFromResId

    /**
     * Builds the answer grid of 3 rows by 8 columns from the IDs tv_00 to tv_27, giving 24 cells
     * in row order.
     */
    private fun cells(a: AMain) = (0..2).flatMap { r -> (0..7).map { c -> a.findViewById<TextView>(a.resources.getIdentifier("tv_$r$c", "id", a.packageName)) } }

    private fun text(a: AMain, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun tap(a: AMain, id: Int) {
        // Setting the selected item stands in for a user's tap on that bottom-navigation item.
        a.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = id
    }

    /**
     * Reads the message of the most recent AlertDialog, so one must already have been shown.
     */
    private fun alert() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    private fun shown(): Dialog {
        // Runs the queued main-looper tasks first, so that a dialog shown from a posted task
        // exists before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog()
    }

    /**
     * The activity starts a chooser, and the real intent travels in its EXTRA_INTENT.
     * nextStartedActivity also removes that intent from the shadow's queue, so the next call sees
     * only later starts.
     */
    private fun chosen(a: AMain) = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!

    /**
     * Reads one column of the score table with no condition, which makes sense here only while the
     * table holds a single row.
     */
    private fun score(column: String) = DB.getIntMinus1(TblScore, column, null)

    @Test
    fun launch() {
        val a = start()
        assertEquals(a.getString(R.string.app_copyright), alert())
        assertEquals(29, count())
        val face = text(a, R.id.tv_face)
        assertEquals(DB.getString(TblRiddle, TblRiddle._face, a._riddleId), face)
        val bottom = DB.getString(TblRiddle, TblRiddle._bottom, a._riddleId)
        val cells = cells(a)
        // The riddle's answer (its bottom) must be one of the 24 cells.
        assertTrue(cells.any { it.text == bottom })
        // Next stays grey until the riddle is finished.
        assertEquals(R.drawable.greybtn, bg(a.findViewById(R.id.btn_next)))
        println("AMain shows: " + face + "  grid: " + cells.joinToString("") { it.text })

        // Riddle 26 is flagged traditional, so its label shows; riddle 1 is not, so the label is
        // hidden.
        a.showRiddle(26)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tv_traditional).visibility)
        a.showRiddle(1)
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.tv_traditional).visibility)

        // a second start keeps the data: the deleted riddle is not imported again
        DB.sql().delete(TblRiddle._T, TableDef._ID + "=1", null)
        // The first activity is destroyed and removed from controllers before the second start.
        controllers.removeAt(0).destroy()
        start()
        assertEquals(28, count())
        assertNull(DB.getString(TblRiddle, TblRiddle._face, 1L))
    }

    // riddle 29's answer is a traditional character, which no random GB2312 cell can repeat
    @Test
    fun answer() {
        val a = start()
        a.showRiddle(29)
        val cells = cells(a)
        // first() throws if no cell holds the answer, so this line also checks that the answer
        // appears.
        val right = cells.first { it.text == "夾" }
        val wrong = cells.filter { it != right }
        // A wrong tap toasts and turns that cell red. The right tap toasts, turns the cell green,
        // counts one correct answer on screen and in the score table, and enables Next.
        wrong[0].performClick()
        assertEquals(a.getString(R.string.a_wrong), ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.red, bg(wrong[0]))
        right.performClick()
        assertEquals(a.getString(R.string.a_correct), ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.green, bg(right))
        assertEquals("1", text(a, R.id.tv_correct))
        assertEquals(1, score(TblScore._correct))
        assertEquals(R.drawable.button, bg(a.findViewById(R.id.btn_next)))
        // finished: taps are ignored
        wrong[1].performClick()
        // The untouched cell keeps its plain border.
        assertEquals(R.drawable.border, bg(wrong[1]))

        // Showing the riddle again refills the same cell views, so the list built above still
        // refers to the grid.
        a.showRiddle(29)
        val misses = cells.filter { it.text != "夾" }
        // It takes three misses for the riddle to count as wrong: after two, tv_wrong still reads
        // 0, and the third sets it to 1. The earlier correct count stays 1, and Next is enabled.
        misses[0].performClick()
        misses[1].performClick()
        assertEquals("0", text(a, R.id.tv_wrong))
        misses[2].performClick()
        assertEquals("1", text(a, R.id.tv_wrong))
        assertEquals(1, score(TblScore._wrong))
        assertEquals(1, score(TblScore._correct))
        assertEquals(R.drawable.button, bg(a.findViewById(R.id.btn_next)))
    }

    @Test
    fun next() {
        val a = start()
        a.showRiddle(29)
        val next = a.findViewById<View>(R.id.btn_next)
        // Before the riddle is answered, Next does nothing, and the ID stays 29.
        next.performClick()
        assertEquals(29L, a._riddleId)
        cells(a).first { it.text == "夾" }.performClick()
        // Lists the riddles ordered by their last-used time. Once the riddle is answered, Next
        // must pick one of the first 20 of them and stamp its used time no earlier than the click.
        val cur = DB.query(TblRiddle, null, TblRiddle._used)
        val leastRecent = (0 until 20).map { cur.moveToPosition(it); cur.getLong(0) }
        cur.close()
        val before = System.currentTimeMillis()
        next.performClick()
        assertTrue(a._riddleId in leastRecent)
        assertTrue(DB.getLongMinus1(TblRiddle, TblRiddle._used, a._riddleId) >= before)
    }

    @Test
    fun fewerThan20Riddles() {
        start()
        // Keeps only riddles 1 to 5, fewer than the pool of 20. The restart does not import again,
        // so it must still pick one of those five.
        DB.sql().delete(TblRiddle._T, TableDef._ID + ">5", null)
        controllers.removeAt(0).destroy()
        assertTrue(start()._riddleId in 1L..5L)
    }

    @Test
    fun scores() {
        // A fixed zone of UTC+8 makes local midnight a known instant; destroy() resets it.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"))
        val a = start()
        // Inserts a score row dated 24 hours earlier, so the list has a row for yesterday and a
        // row for today.
        val yesterday = ContentValues()
        yesterday.put(TblScore._date, System.currentTimeMillis() - Util.MILLISECONDS_DAY)
        yesterday.put(TblScore._correct, 2)
        yesterday.put(TblScore._wrong, 3)
        DB.sql().insert(TblScore._T, null, yesterday)
        // Creates today's row with one wrong answer, which the next line finds by that condition.
        TblScore.addWrong(Locale.getDefault())
        // a day starts at local midnight
        assertEquals("00:00", Util.getTimeString(DB.getLongMinus1(TblScore, TblScore._date, TblScore._wrong + "=1")))
        shadowOf(a).clickMenuItem(R.id.m_score)
        val dialog = shown()
        val rv = dialog.findViewById<RecyclerView>(R.id.rv)
        // Two rows are listed, and row 0 holds yesterday's date and counts.
        assertEquals(2, rv.adapter!!.itemCount)
        val row = rv.getChildAt(0)
        assertEquals(Util.getDateString(System.currentTimeMillis() - Util.MILLISECONDS_DAY), row.findViewById<TextView>(R.id.tv_date).text)
        assertEquals("2", row.findViewById<TextView>(R.id.tv_correct).text)
        assertEquals("3", row.findViewById<TextView>(R.id.tv_wrong).text)
        // Close only dismisses the dialog, and both score rows remain. Clear then empties the
        // score table.
        dialog.findViewById<View>(R.id.tv_close).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(2, count(TblScore))
        shadowOf(a).clickMenuItem(R.id.m_score)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_clear).performClick()
        assertEquals(0, count(TblScore))
    }

    @Test
    fun ask() {
        val a = start()
        tap(a, R.id.nav_ask)
        // Ask sends, through a chooser, an ACTION_SEND whose text contains the riddle face, two
        // fixed strings and the app name.
        val send = chosen(a)
        assertEquals(Intent.ACTION_SEND, send.action)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        for (part in listOf(text(a, R.id.tv_face), a.getString(R.string.a_dayizi), a.getString(R.string.a_sendfrom), a.getString(R.string.app_name)))
            assertTrue(text.contains(part))
    }

    @Test
    fun bookmark() {
        val a = start()
        // The first tap bookmarks the shown riddle and toasts.
        tap(a, R.id.nav_bookmark)
        assertEquals(a.getString(R.string.a_bookmarked), ShadowToast.getTextOfLatestToast())
        assertEquals(1, DB.getIntMinus1(TblRiddle, TblRiddle._bookmark, a._riddleId))
        assertEquals(1, count(where = bookmarked))
        repeat(9) { tap(a, R.id.nav_bookmark) }
        assertEquals(29, count(where = bookmarked))
    }

    @Test
    fun hintWithoutAd() {
        val a = start()
        // With no ad loaded, the first three hint taps show the no-network alert; the fourth shows
        // the riddle's hint.
        repeat(3) {
            tap(a, R.id.nav_hint)
            assertEquals(a.getString(R.string.a_no_network), alert())
        }
        tap(a, R.id.nav_hint)
        assertEquals(DB.getString(TblRiddle, TblRiddle._hint, a._riddleId), alert())
    }

    @Test
    fun hintWithAd() {
        val a = start()
        var loads = 0
        // This subclass counts loadAd calls and takes over the activity's listener, so closing the
        // ad calls back into AMain.
        val ad = object : InterstitialAd(a) {
            override fun loadAd(request: AdRequest?) { loads++ }
        }
        ad.adListener = a._interstitialAd!!.adListener
        // Marks the ad as loaded, which only a test can do with the ad class used here.
        ad.isLoaded = true
        a._interstitialAd = ad
        tap(a, R.id.nav_hint)
        assertEquals(a.getString(R.string.a_showad), alert())
        // Accepting the offer shows the ad, which is closed at once. AMain then loads a new ad
        // exactly once and shows the hint.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idles the main looper, so any work posted from the close callback runs before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ad.isLoaded)
        assertEquals(1, loads)
        assertEquals(DB.getString(TblRiddle, TblRiddle._hint, a._riddleId), alert())
    }

    @Test
    fun bookmarks() {
        val a = start()
        val values = ContentValues()
        values.put(TblRiddle._bookmark, 1)
        // Bookmarks riddles 3, 5 and 7 directly in the table.
        DB.sql().update(TblRiddle._T, values, TableDef._ID + " IN (3, 5, 7)", null)
        shadowOf(a).clickMenuItem(R.id.m_bookmarks)
        val dialog = shown()
        val rows = rows(dialog.findViewById(R.id.rv))
        // Rows are listed by star, lowest first: riddles 3 and 7 with one star, then riddle 5 with
        // two.
        assertEquals(listOf("一月一日", "山上还有山", "一人一张口，口下长只手"), rows.map { it.findViewById<TextView>(R.id.tv_face).text })
        assertEquals(listOf("1", "1", "2"), rows.map { it.findViewById<TextView>(R.id.tv_star).text })
        // Tapping a face closes the list and shows that riddle, here riddle 7.
        rows[1].findViewById<View>(R.id.tv_face).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(7L, a._riddleId)
        assertEquals("山上还有山", text(a, R.id.tv_face))

        shadowOf(a).clickMenuItem(R.id.m_bookmarks)
        // Close keeps all three bookmarks, while Clear removes them.
        shown().findViewById<View>(R.id.tv_close).performClick()
        assertEquals(3, count(where = bookmarked))
        shadowOf(a).clickMenuItem(R.id.m_bookmarks)
        shown().findViewById<View>(R.id.tv_clear).performClick()
        assertEquals(0, count(where = bookmarked))
    }

    /**
     * The store page for the app's package, which both Rate me and Share must use.
     */
    private val storeUrl = "https://play.google.com/store/apps/details?id=mellania.riddle"

    @Test
    fun rateMe() {
        val a = start()
        shadowOf(a).clickMenuItem(R.id.m_rateme)
        // Rate me opens the store page directly with ACTION_VIEW, not through a chooser.
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(storeUrl, view.dataString)
    }

    @Test
    fun share() {
        val a = start()
        shadowOf(a).clickMenuItem(R.id.m_share)
        // Share goes through a chooser and sends the store page as plain text.
        val send = chosen(a)
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(storeUrl, send.getStringExtra(Intent.EXTRA_TEXT))
    }

    // FileProvider keeps its roots for the JVM's life, and each test has another external storage
    // folder: so this is the one test that shares through it.
    @Test
    fun shareWithPicture() {
        val a = start()
        val permission = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(a).clickMenuItem(R.id.m_share_wecht)
        // Without the permission, a request is made, and Robolectric records it as a started
        // activity with the request-permissions action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).nextStartedActivity.action)
        val request = shadowOf(a).lastRequestedPermission
        assertArrayEquals(permission, request.requestedPermissions)
        // A denied result toasts and shares nothing. The same request code answered with a grant
        // then shares.
        a.onRequestPermissionsResult(request.requestCode, permission, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(a.getString(R.string.a_permission), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)
        a.onRequestPermissionsResult(request.requestCode, permission, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val send = chosen(a)
        // The shared image is the raw logo copied to riddle/logo.png on external storage and
        // exposed through the provider's external root. The receiver is given read permission for
        // it.
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://mellania.riddle.provider/external/riddle/logo.png", uri.toString())
        assertEquals(a.getShareText(), send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val file = File(Environment.getExternalStorageDirectory(), "riddle/logo.png")
        assertArrayEquals(a.resources.openRawResource(R.raw.logo).use { it.readBytes() }, file.readBytes())

        // granted: shares at once, and the logo is copied once
        shadowOf(a.application).grantPermissions(permission[0])
        // Overwriting the copy shows that a later share reuses the file instead of copying it
        // again.
        file.writeText("kept")
        shadowOf(a).clickMenuItem(R.id.m_share_wecht)
        assertEquals(uri, chosen(a).getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertEquals("kept", file.readText())

        // When the permission is denied and a rationale is due, an alert explains the permission
        // and nothing is shared.
        shadowOf(a.application).denyPermissions(permission[0])
        shadowOf(a.packageManager).setShouldShowRequestPermissionRationale(permission[0], true)
        shadowOf(a).clickMenuItem(R.id.m_share_wecht)
        assertEquals(a.getString(R.string.a_permission), alert())
        assertNull(shadowOf(a).nextStartedActivity)
    }

    private fun admin(a: AMain): Dialog {
        // Eleven taps on the face open the admin dialog; adminList checks that ten taps do not.
        repeat(11) { a.findViewById<View>(R.id.tv_face).performClick() }
        return shown()
    }

    /**
     * Returns only the attached children, that is, the rows currently laid out.
     */
    private fun rows(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it) }

    private fun faces(rv: RecyclerView) = rows(rv).map { it.findViewById<TextView>(R.id.tv_face) }

    private fun swipe(rv: RecyclerView, row: View) {
        // Fakes a left-to-right drag through the row's middle: down at x=10, then ten moves each a
        // tenth of the width further and 20 ms apart, then up at width+10 after 220 ms. All events
        // share the down time in start. The two-second idle lets the swipe animation and the
        // removal finish.
        val y = row.top + row.height / 2f
        val start = SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float, time: Long) = rv.dispatchTouchEvent(MotionEvent.obtain(start, start + time, action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, 10f, 0)
        for (i in 1..10) touch(MotionEvent.ACTION_MOVE, 10f + i * rv.width / 10f, i * 20L)
        touch(MotionEvent.ACTION_UP, 10f + rv.width, 220)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @Test
    fun adminList() {
        val a = start()
        repeat(10) { a.findViewById<View>(R.id.tv_face).performClick() }
        // Ten taps open nothing of the admin kind.
        assertFalse(ShadowDialog.getLatestDialog() is DlgBackdoor)
        val dialog = admin(a)
        assertTrue(dialog is DlgBackdoor)
        // Opening the dialog toasts the riddle count and lists every riddle.
        assertEquals("Count:29", ShadowToast.getTextOfLatestToast())
        val rv = dialog.findViewById<RecyclerView>(R.id.rv)
        assertEquals(29, rv.adapter!!.itemCount)
        // stars, then face: the star-1 faces first, in their order
        assertEquals(listOf("一加一不是二", "一口咬掉牛尾巴", "一月一日"), faces(rv).take(3).map { it.text })
        // Row 1 is riddle 1. Swiping it deletes that riddle from the table and from the list, and
        // the next face moves up into row 1.
        val row = rv.getChildAt(1)
        assertEquals("牛少了一笔", row.findViewById<TextView>(R.id.tv_hint).text)
        assertEquals("1", row.findViewById<TextView>(R.id.tv_star).text)
        swipe(rv, row)
        assertEquals(28, count())
        assertEquals(28, rv.adapter!!.itemCount)
        assertEquals("一月一日", faces(rv)[1].text)
        assertNull(DB.getString(TblRiddle, TblRiddle._face, 1L))
    }

    @Test
    fun editor() {
        val a = start()
        // Tapping the first face opens the editor, filled from riddle 2.
        faces(admin(a).findViewById(R.id.rv))[0].performClick()
        var entry = shown()
        val face = entry.findViewById<EditText>(R.id.et_face)
        assertEquals("一加一不是二", face.text.toString())
        assertEquals("王", entry.findViewById<EditText>(R.id.et_bottom).text.toString())
        assertEquals("横着加", entry.findViewById<EditText>(R.id.et_hint).text.toString())
        assertEquals(1f, entry.findViewById<RatingBar>(R.id.ratebar_star).rating)
        assertFalse(entry.findViewById<CheckBox>(R.id.cb_traditional).isChecked)
        face.setText("一加一")
        entry.findViewById<RatingBar>(R.id.ratebar_star).rating = 3f
        // OK saves the edited face and the new star count back to riddle 2.
        entry.findViewById<View>(R.id.btn_ok).performClick()
        assertEquals("一加一", DB.getString(TblRiddle, TblRiddle._face, 2L))
        assertEquals(3, DB.getIntMinus1(TblRiddle, TblRiddle._star, 2L))

        a.showRiddle(1) // the face-tap count starts again on each riddle
        // New opens an empty editor. Saving it adds riddle 30 with the given bottom and the
        // traditional flag set.
        admin(a).findViewById<View>(R.id.btn_new).performClick()
        entry = shown()
        assertEquals("", entry.findViewById<EditText>(R.id.et_face).text.toString())
        entry.findViewById<EditText>(R.id.et_face).setText("木字多一撇")
        entry.findViewById<EditText>(R.id.et_bottom).setText("禾")
        entry.findViewById<CheckBox>(R.id.cb_traditional).isChecked = true
        entry.findViewById<View>(R.id.btn_ok).performClick()
        assertEquals(30, count())
        assertEquals("禾", DB.getString(TblRiddle, TblRiddle._bottom, 30L))
        assertEquals(1, DB.getIntMinus1(TblRiddle, TblRiddle._traditional, 30L))
    }

    @Test
    fun exportImport() {
        val a = start()
        val dialog = admin(a)
        // Export writes every riddle as a JSON list to log/riddle.json on external storage; its
        // first entry is riddle 1.
        dialog.findViewById<View>(R.id.btn_export).performClick()
        assertEquals("Exported", ShadowToast.getTextOfLatestToast())
        val json = JSONObject(File(Environment.getExternalStorageDirectory(), "log/riddle.json").readText())
        assertEquals(29, json.getJSONArray("list").length())
        assertEquals("一口咬掉牛尾巴", json.getJSONArray("list").getJSONObject(0).getString(TblRiddle._face))

        // Changes riddle 2 and deletes riddle 3. The import then brings back the exported face and
        // the deleted row, and the count returns to 29.
        val values = ContentValues()
        values.put(TblRiddle._face, "changed")
        DB.sql().update(TblRiddle._T, values, TableDef._ID + "=2", null)
        DB.sql().delete(TblRiddle._T, TableDef._ID + "=3", null)
        dialog.findViewById<View>(R.id.btn_import).performClick()
        assertEquals("Imported", ShadowToast.getTextOfLatestToast())
        assertEquals(29, count())
        assertEquals("一加一不是二", DB.getString(TblRiddle, TblRiddle._face, 2L))
        assertEquals("一月一日", DB.getString(TblRiddle, TblRiddle._face, 3L))

        // a row without face or bottom, and a log folder that is a file, fail with a message
        val log = File(Environment.getExternalStorageDirectory(), "log")
        File(log, "riddle.json").writeText("{\"list\": [{\"_id\": 2}]}")
        dialog.findViewById<View>(R.id.btn_import).performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Import failed"))
        log.deleteRecursively()
        log.writeText("")
        dialog.findViewById<View>(R.id.btn_export).performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Export failed"))
    }
}
