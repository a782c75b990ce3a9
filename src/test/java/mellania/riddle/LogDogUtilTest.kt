/*
 * Checks LogDog's logging to logcat and to files, its crash handler, and Util's preference and
 * date helpers under Robolectric. log() depends on its order of calls: init, then file mode, which
 * makes LogDog the default uncaught-exception handler, then log lines and a crash, then init and
 * close again. preferencesAndDates() stores one value of each type and reads each back through
 * Util and through the platform's default preferences.
 */
package mellania.riddle

import android.os.Environment
import android.preference.PreferenceManager
import android.util.Log
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.Calendar

// LogDog keeps its log folder for the JVM's life, and each test has another external storage
// folder: the pom runs each test class in a JVM of its own, and this is the one test that logs.
@RunWith(RobolectricTestRunner::class)
class LogDogUtilTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun log() {
        ShadowBuild.setFingerprint("generic/sdk")
        LogDog.myinit(context)
        LogDog.i("T", "to logcat")
        assertEquals("to logcat", ShadowLog.getLogsForTag("T")[0].msg)

        // Storage is mounted before file mode is turned on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        var crashed: Throwable? = null
        // This handler records the crash, so the test can check that LogDog passes the crash on
        // and then puts this handler back.
        val previous = Thread.UncaughtExceptionHandler { _, e -> crashed = e }
        Thread.setDefaultUncaughtExceptionHandler(previous)
        LogDog.fileMode(true)
        assertSame(LogDog, Thread.getDefaultUncaughtExceptionHandler())
        LogDog.i("T", "info line")
        LogDog.w("T", "warn line")
        LogDog.e("T", "error line")
        LogDog.f(Exception("failed here"))
        val crash = RuntimeException("crash here")
        // A crash goes through LogDog to the previous handler, and afterwards the previous handler
        // is the default again.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        assertSame(crash, crashed)
        assertSame(previous, Thread.getDefaultUncaughtExceptionHandler())

        val dir = File(Environment.getExternalStorageDirectory(), "log")
        // No plain mellania.riddle.txt remains; the lines end up in exactly one file whose name
        // adds a suffix.
        assertFalse(File(dir, "mellania.riddle.txt").exists())
        val text = dir.listFiles()!!.single { it.name.startsWith("mellania.riddle.txt.") }.readText()
        // The file must hold each level's line under its prefix, the version and device lines, and
        // the crash's stack trace.
        for (part in listOf("i:T:info line", "w:T:warn line", "e:T:error line", "f:failed here", "App Version: 1.0_1",
                            "OS Version: ", "Vendor: ", "Model: ", "RuntimeException: crash here", "at mellania.riddle.LogDogUtilTest"))
            assertTrue(part, text.contains(part))

        // A second init, file mode and close leaves the previous handler as the default.
        LogDog.myinit(context)
        LogDog.fileMode(true)
        LogDog.myclose()
        assertSame(previous, Thread.getDefaultUncaughtExceptionHandler())
    }

    @Test
    fun preferencesAndDates() {
        Util.myinit(context)
        Util.setPref("s", "text")
        Util.setPref("i", 3)
        Util.setPref("l", 4L)
        Util.setPref("b", true)
        assertEquals("text", PreferenceManager.getDefaultSharedPreferences(context).getString("s", null))
        assertEquals("text", Util.getPref("s", ""))
        assertEquals(3, Util.getPref("i", 0))
        assertEquals(4L, Util.getPref("l", 0L))
        assertTrue(Util.getPref("b", false))
        assertEquals("none", Util.getPref("missing", "none"))
        // Missing keys give back the default that is passed in, whatever its type.
        assertEquals(7, Util.getPref("missing", 7))

        // The fixed local time must format as month-day and as hour:minute.
        val time = Calendar.getInstance().apply { set(2026, Calendar.MARCH, 5, 14, 7) }.timeInMillis
        assertEquals("03-05", Util.getDateString(time))
        assertEquals("14:07", Util.getTimeString(time))
        val now = System.currentTimeMillis()
        val hour = 60 * 60 * 1000L
        // A time 25 hours ago shows as a date, and one 23 hours ago as a time of day.
        assertEquals(Util.getDateString(now - 25 * hour), Util.getDateOrTimeString(now - 25 * hour))
        assertEquals(Util.getTimeString(now - 23 * hour), Util.getDateOrTimeString(now - 23 * hour))
        // Keeps the list's order.
        assertArrayEquals(intArrayOf(3, 1, 2), Util.list2IntArray(listOf(3, 1, 2)))
        Util.myclose()
    }
}
