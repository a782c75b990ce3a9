/*
 * Lists only bookmarked riddles, from a cursor opened at construction and closed when the dialog
 * is dismissed. Tapping a riddle's face closes the cursor, dismisses the dialog and passes the
 * riddle id to the caller's listener. The clear control sets the bookmark column to 0 on every
 * riddle and dismisses, and the close control only dismisses.
 */
package mellania.riddle

import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class DlgBookmarks(context: Context, private val _listener : (Long)->Unit) : Dialog(context) {
    /**
     * Only rows whose bookmark column equals 1 are listed. Rows holding any other value are left
     * out.
     */
    private val _cursor = DB.query(TblRiddle, TblRiddle._bookmark + "=1", TblRiddle._star + ", " + TblRiddle._face)
    private val _adapter = BookmarkAdapter()
    private val _indexFace = _cursor.getColumnIndex(TblRiddle._face)
    private val _indexId = _cursor.getColumnIndex(TableDef._ID)
    private val _indexStar = _cursor.getColumnIndex(TblRiddle._star)

    private val _clearClicker = View.OnClickListener {
        val cvs = ContentValues()
        cvs.put(TblRiddle._bookmark, 0)
        // A null where clause updates every row in the table, not just the rows listed. The list
        // itself is not refreshed, because the dialog closes at once.
        DB.sql().update(TblRiddle._T, cvs, null, null)
        dismiss()
    }

    init {
        setTitle(R.string.app_name)
        setContentView(R.layout.d_rv)

        findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.rv).adapter = _adapter
        findViewById<RecyclerView>(R.id.rv).addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

        findViewById<TextView>(R.id.tv_clear).setOnClickListener(_clearClicker)
        findViewById<TextView>(R.id.tv_close).setOnClickListener { dismiss() }
        // Any dismissal closes the cursor, including the ones from the clear and close controls.
        setOnDismissListener { _cursor.close() }
    }

    inner class BookmarkVH(view : View) : RecyclerView.ViewHolder(view) {
        val _tv_face = view.findViewById(R.id.tv_face) as TextView
        val _tv_star = view.findViewById(R.id.tv_star) as TextView
        var _riddleId : Long = 0

        init {
            _tv_face.setOnClickListener(_rowSelector)
        }
    }

    inner class BookmarkAdapter : RecyclerView.Adapter<BookmarkVH>() {
        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): BookmarkVH {
            val view = layoutInflater.inflate(R.layout.r_bookmark, parent, false)
            return BookmarkVH(view)
        }

        override fun getItemCount(): Int {
            return _cursor.count
        }

        override fun onBindViewHolder(holder: BookmarkVH?, position: Int) {
            // Repositions the shared cursor before each bind, so position n reads the row with
            // index n.
            _cursor.moveToPosition(position)
            holder?._tv_face?.text = _cursor.getString(_indexFace)
            holder?._tv_face?.tag = _cursor.getLong(_indexId)
            holder?._riddleId = _cursor.getLong(_indexId)
            // Concatenating with an empty string passes text, not an int resource id, to setText.
            holder?._tv_star?.text = "" + _cursor.getInt(_indexStar)
        }
    }

    private val _rowSelector = View.OnClickListener {
        val riddleId = it.tag as Long
        _cursor.close()
        dismiss()
        // The listener runs only after the cursor is closed and the dialog is dismissed, and it
        // gets the id stored in the tapped view's tag.
        _listener(riddleId)
    }
}
