package mellania.riddle

import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AMainTest {
    private val controllers = ArrayList<ActivityController<AMain>>()

    private fun start(): AMain = Robolectric.buildActivity(AMain::class.java).also { controllers += it }.setup().get()

    @After
    fun destroy() = controllers.forEach { it.destroy() }

    private fun count() = DB.getIntMinus1(TblRiddle, "COUNT(*)", null)

    private fun bg(view: View) = shadowOf(view.background).createdFromResId

    @Test
    fun launch() {
        val a = start()
        assertEquals(a.getString(R.string.app_copyright), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertEquals(29, count())
        val face = a.findViewById<TextView>(R.id.tv_face).text.toString()
        assertEquals(DB.getString(TblRiddle, TblRiddle._face, a._riddleId), face)
        val bottom = DB.getString(TblRiddle, TblRiddle._bottom, a._riddleId)
        val cells = (0..2).flatMap { r -> (0..7).map { c -> a.findViewById<TextView>(a.resources.getIdentifier("tv_$r$c", "id", a.packageName)) } }
        assertEquals(1, cells.count { it.text == bottom })
        assertEquals(R.drawable.greybtn, bg(a.findViewById(R.id.btn_next)))
        println("AMain shows: " + face + "  grid: " + cells.joinToString("") { it.text })

        a.showRiddle(26)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tv_traditional).visibility)
        a.showRiddle(1)
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.tv_traditional).visibility)

        // a second start keeps the data: the deleted riddle is not imported again
        DB.sql().delete(TblRiddle._T, TableDef._ID + "=1", null)
        controllers.removeAt(0).destroy()
        start()
        assertEquals(28, count())
        assertNull(DB.getString(TblRiddle, TblRiddle._face, 1L))
    }
}
