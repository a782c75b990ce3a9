/*
 * Holds app-wide helpers in one singleton: shared-preference reads and writes, date and time
 * formatting, toasts and OK-only alert dialogs. myinit must run before any getPref, setPref,
 * getDateString or getTimeString call, because it sets the preferences handle and both lateinit
 * formats. myclose clears the handle and the last toast, so preference calls then throw until
 * myinit runs again.
 */
package mellania.riddle

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.widget.Toast
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Util {
    private var _sp: SharedPreferences? = null
    private lateinit var _dateFormat: DateFormat
    private lateinit var _timeFormat: DateFormat
    /**
     * Built when the object loads, so getNow and getDateTimeString work without myinit.
     */
    private val _dateTimeFormat: DateFormat = SimpleDateFormat.getDateTimeInstance()
    /**
     * Remembers the last toast so the next call can cancel it.
     */
    private var _toast: Toast? = null
    /**
     * Equals 86,400,000 ms, the cut-off used by getDateOrTimeString.
     */
    val MILLISECONDS_DAY: Long = 24 * 60 * 60 * 1000

    fun myinit(context: Context) {
        _sp = PreferenceManager.getDefaultSharedPreferences(context)
        _dateFormat = SimpleDateFormat("MM-dd", Locale.getDefault())
        _timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    }

    fun myclose() {
        _toast = null
        _sp = null
    }

    fun getNow() = _dateTimeFormat.format(Date(System.currentTimeMillis()))!!
    fun getDateString(time: Long) = _dateFormat.format(Date(time))!!
    fun getTimeString(time: Long) = _timeFormat.format(Date(time))!!
    /**
     * A time 25 hours ago gives the month-day form and one 2 hours ago gives hour:minute; future
     * times give a negative difference and so also get the time form.
     */
    fun getDateOrTimeString(time: Long): String = if (System.currentTimeMillis() - time > MILLISECONDS_DAY) getDateString(time) else getTimeString(time)
    fun getDateTimeString(time: Long) = _dateTimeFormat.format(Date(time))!!
    fun getPref(key: String, def: Long) = _sp!!.getLong(key, def)
    fun getPref(key: String, def: String): String = _sp!!.getString(key, def)!!
    fun getPref(key: String, def: Int) = _sp!!.getInt(key, def)
    fun getPref(key: String, def: Boolean) = _sp!!.getBoolean(key, def)
    /**
     * apply writes to disk in the background, but getPref sees the new value at once.
     */
    fun setPref(key: String, value: String) {
        _sp!!.edit().let {
            it.putString(key, value)
            it.apply()
        }
    }

    fun setPref(key: String, value: Int) {
        _sp!!.edit().let {
            it.putInt(key, value)
            it.apply()
        }
    }

    fun setPref(key: String, value: Long) {
        _sp!!.edit().let {
            it.putLong(key, value)
            it.apply()
        }
    }

    fun setPref(key: String, value: Boolean) {
        _sp!!.edit().let {
            it.putBoolean(key, value)
            it.apply()
        }
    }

    fun showToast(context: Context, s: String?) {
        // Cancelling first makes rapid calls replace the visible toast instead of queueing behind
        // it.
        _toast?.cancel()
        _toast = Toast.makeText(context, s, Toast.LENGTH_SHORT)
        _toast!!.show()

        // Each toast message is also passed to LogDog.e under the tag "Util".
        LogDog.e("Util", s)
    }

    fun showToast(context: Context, resId: Int) = showToast(context, context.resources.getString(resId))

    fun showAlert(activity: Activity, s: String) {
        AlertDialog.Builder(activity)
                .setMessage(s)
                .setPositiveButton("OK") { dialog, _ -> dialog.cancel() }
                .create()
                .show()
    }

    fun showAlert(activity: Activity, resId: Int) = showAlert(activity, activity.getString(resId))

    fun showAlert(activity: Activity, s: String, listener: (DialogInterface, Int) -> Unit) {
        // Unlike the plain overload, OK hands the dialog and button id to the listener.
        AlertDialog.Builder(activity)
                .setMessage(s)
                .setPositiveButton("OK") { dialog, id -> listener(dialog, id) }
                .create()
                .show()
    }

    fun list2IntArray(integers: List<Int>): IntArray {
        val ints = IntArray(integers.size)
        // Fills slots in list order, one iterator step per slot; an empty list gives an empty
        // array.
        integers.iterator().let { iter -> repeat(ints.size) { ints[it] = iter.next() } }

        return ints
    }
}
