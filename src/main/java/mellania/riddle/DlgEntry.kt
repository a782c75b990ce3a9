/*
 * Edits a single riddle in a form. With an id above 0 it loads that row into the fields, and OK
 * updates the row; otherwise the form starts empty and OK inserts a new row. OK always writes
 * face, bottom, hint, star and the traditional flag, then dismisses.
 */
package mellania.riddle

import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RatingBar

/**
 * Ids of 0 or below are treated as a new riddle.
 */
class DlgEntry(context: Context, private val _riddleId : Long) : Dialog(context) {
    private val _okClicker = View.OnClickListener {
        val face = findViewById<EditText>(R.id.et_face).text.toString()
        val bottom = findViewById<EditText>(R.id.et_bottom).text.toString()
        val hint = findViewById<EditText>(R.id.et_hint).text.toString()

        val cvs = ContentValues()
        cvs.put(TblRiddle._face, face)
        cvs.put(TblRiddle._bottom, bottom)
        cvs.put(TblRiddle._hint, hint)
        // The rating is truncated to an int, so 2.5 stars is stored as 2.
        cvs.put(TblRiddle._star, findViewById<RatingBar>(R.id.ratebar_star).rating.toInt())
        // The checkbox is stored as 1 when checked and 0 otherwise.
        cvs.put(TblRiddle._traditional, if (findViewById<CheckBox>(R.id.cb_traditional).isChecked) 1 else 0)
        // If no row has this id, the update matches nothing and no row is written.
        if(_riddleId > 0)
            DB.sql().update(TblRiddle._T, cvs, TableDef._ID + "=" + _riddleId, null)
        else
            DB.sql().insert(TblRiddle._T, null, cvs)

        dismiss()
    }

    init {
        setTitle(R.string.app_name)
        setContentView(R.layout.d_entry)
        findViewById<Button>(R.id.btn_ok).setOnClickListener(_okClicker)

        if (_riddleId > 0) {
            // If the id matches no row, moveToNext fails and the form stays empty.
            val cursor = DB.query(TblRiddle, TableDef._ID + "=" + _riddleId, null)
            if (cursor.moveToNext()) {
                findViewById<EditText>(R.id.et_face).setText(cursor.getString(cursor.getColumnIndex(TblRiddle._face)))
                findViewById<EditText>(R.id.et_bottom).setText(cursor.getString(cursor.getColumnIndex(TblRiddle._bottom)))
                findViewById<EditText>(R.id.et_hint).setText(cursor.getString(cursor.getColumnIndex(TblRiddle._hint)))
                findViewById<RatingBar>(R.id.ratebar_star).setRating(cursor.getInt(cursor.getColumnIndex(TblRiddle._star)).toFloat())
                // Any stored value above 0 checks the box, not only 1.
                findViewById<CheckBox>(R.id.cb_traditional).isChecked = cursor.getInt(cursor.getColumnIndex(TblRiddle._traditional)) > 0
            }
            cursor.close()
        }
    }
}
