/*
 * Shows every riddle in a list, reading rows straight from one cursor that is opened when the
 * dialog is built and shared by the adapter, the swipe handler and the row taps. Tapping a
 * riddle's face opens DlgEntry for that riddle, and the new button opens DlgEntry with id 0; both
 * close the cursor and the dialog first. Swiping a row deletes it from the database, requeries the
 * cursor and then tells the adapter. The export and import buttons call DB and report success or
 * the exception message in a toast.
 */
package mellania.riddle

import android.app.Dialog
import android.content.Context
import android.os.Environment
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.FileInputStream

class DlgBackdoor(context: Context) : Dialog(context)
{
    /**
     * Opened at construction with no selection. Closing it on dismiss and before opening DlgEntry
     * ends its use, so the adapter must not be bound again afterwards.
     */
    private val _cursor = DB.query(TblRiddle, null, TblRiddle._star + ", " + TblRiddle._face)
    private val _adapter = RiddleAdapter()
    /**
     * The indexes are looked up once. Requery reruns the same query, so they stay valid after a
     * swipe delete.
     */
    private val _indexFace = _cursor.getColumnIndex(TblRiddle._face)
    private val _indexId = _cursor.getColumnIndex(TableDef._ID)
    private val _indexStar = _cursor.getColumnIndex(TblRiddle._star)
    private val _indexHint = _cursor.getColumnIndex(TblRiddle._hint)

    init {
        setTitle(R.string.app_name)
        setContentView(R.layout.d_backdoor)

        findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.rv).adapter = _adapter
        // The swipe callback deletes the swiped riddle from the database, so this line is what
        // makes rows removable.
        ItemTouchHelper(SwipeDeleteCallback()).attachToRecyclerView(findViewById<RecyclerView>(R.id.rv))
        findViewById<RecyclerView>(R.id.rv).addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

        findViewById<Button>(R.id.btn_export).setOnClickListener {
            try {
                DB.export()
                Util.showToast(context, "Exported")
            } catch (e: Exception) {
                Util.showToast(context, "Export failed: " + e.message)
            }
        }
        findViewById<Button>(R.id.btn_import).setOnClickListener {
            // The import reads a fixed file named riddle.json in the log folder under external
            // storage. The stream is closed by use, even when the import throws.
            try {
                val stream = FileInputStream(Environment.getExternalStorageDirectory().path + "/log/riddle.json")
                stream.use { DB.import(it) }
                Util.showToast(context, "Imported")
            } catch (e: Exception) {
                Util.showToast(context, "Import failed: " + e.message)
            }
        }
        // Runs however the dialog ends, including after the dismiss calls in the button and row
        // handlers.
        setOnDismissListener { _cursor.close() }


        findViewById<Button>(R.id.btn_new).setOnClickListener {
            _cursor.close()
            dismiss()
            // Id 0 makes DlgEntry start empty and insert on OK, because it only loads and updates
            // when the id is above 0.
            DlgEntry(context, 0).show()
        }

        // Shows the number of rows at the moment the dialog opens.
        Util.showToast(context, "Count:" + _cursor.count)
    }

    /**
     * The row id is kept in two places: _riddleId, which the swipe handler reads, and the face
     * view's tag, which _rowSelector reads.
     */
    inner class RiddleVH(view : View) : RecyclerView.ViewHolder(view) {
        val _tv_face = view.findViewById(R.id.tv_face) as TextView
        val _tv_hint = view.findViewById(R.id.tv_hint) as TextView
        val _tv_star = view.findViewById(R.id.tv_star) as TextView
        var _riddleId : Long = 0

        init {
            _tv_face.setOnClickListener(_rowSelector)
        }
    }

    inner class RiddleAdapter : RecyclerView.Adapter<RiddleVH>() {
        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RiddleVH {
            val view = layoutInflater.inflate(R.layout.r_riddle, parent, false)
            return RiddleVH(view)
        }

        override fun getItemCount(): Int {
            return _cursor.count
        }

        override fun onBindViewHolder(holder: RiddleVH?, position: Int) {
            // Every bind repositions the shared cursor before reading. For example, position 3
            // reads the fourth row of the current query result.
            _cursor.moveToPosition(position)
            holder?._tv_face?.text = _cursor.getString(_indexFace)
            holder?._tv_face?.tag = _cursor.getLong(_indexId)
            holder?._riddleId = _cursor.getLong(_indexId)
            holder?._tv_hint?.text = _cursor.getString(_indexHint)
            // Building a string avoids TextView.setText(Int), which would treat the number as a
            // resource id.
            holder?._tv_star?.text = "" + _cursor.getInt(_indexStar)
        }
    }

    // Swiping a row left or right deletes that riddle
    private inner class SwipeDeleteCallback : ItemTouchHelper.SimpleCallback(
        0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
        override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {
            val riddleId = (vh as RiddleVH)._riddleId
            // Deletes by primary key, so only the swiped riddle's row is removed.
            DB.sql().delete(TblRiddle._T, TableDef._ID + "=" + riddleId, null)
            // Requery must come before the notify call, so that getItemCount already returns the
            // smaller count when the adapter is told.
            _cursor.requery()
            // The holder's adapter position is still the removed row's position here, so the list
            // animates the removal of that row.
            _adapter.notifyItemRemoved(vh.adapterPosition)
        }

        override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, vh_target: RecyclerView.ViewHolder): Boolean {
            // Drag directions are 0, so moves never happen and this just declines them.
            return false
        }
    }

    /**
     * The face view's tag holds the riddle id that onBindViewHolder set.
     */
    private val _rowSelector = View.OnClickListener {
        val riddleId = it.tag as Long
        _cursor.close()
        dismiss()
        DlgEntry(context, riddleId).show()
    }
}
