package mellania.riddle

import android.app.Dialog
import android.content.Context
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

//按日期列出积分记录的对话框
class DlgScore(context: Context) : Dialog(context) {
    /**
     * Column indexes below are read from this cursor, so it must stay declared first: property
     * initializers run in order.
     */
    private val _cursor = DB.query(TblScore, null, TblScore._date)
    private val _adapter = ScoreAdapter()
    private val _indexDate = _cursor.getColumnIndex(TblScore._date)
    private val _indexCorrect = _cursor.getColumnIndex(TblScore._correct)
    private val _indexWrong = _cursor.getColumnIndex(TblScore._wrong)

    //点击后，删除所有积分记录
    private val _clearClicker: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            // Deletes every score row; the dialog closes because the open cursor and item count
            // would no longer match the table.
            DB.sql().delete(TblScore._T, null, null)
            dismiss()
        }
    }

    inner class ScoreVH(view: View) : RecyclerView.ViewHolder(view) {
        val _tv_date: TextView = view.findViewById(R.id.tv_date)//积分日期
        val _tv_correct: TextView = view.findViewById(R.id.tv_correct)//一天中答对几题
        val _tv_wrong: TextView = view.findViewById(R.id.tv_wrong)//一天中答错几题
    }

    inner class ScoreAdapter : RecyclerView.Adapter<ScoreVH>() {
        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ScoreVH {
            return ScoreVH(layoutInflater.inflate(R.layout.r_score, parent, false))
        }

        override fun getItemCount(): Int {
            // The row count comes from the cursor opened with the dialog and never re-queried, so
            // later inserts don't show.
            return _cursor.count
        }

        override fun onBindViewHolder(holder: ScoreVH?, position: Int) {
            // All holders share one cursor, so it is repositioned on every bind before any column
            // is read.
            _cursor.moveToPosition(position)
            holder?._tv_date?.text = Util.getDateString(_cursor.getLong(_indexDate))
            // Turned into a string because text takes a CharSequence, not an Int.
            holder?._tv_correct?.text = "" + _cursor.getInt(_indexCorrect)
            holder?._tv_wrong?.text = "" + _cursor.getInt(_indexWrong)
        }
    }

    init {
        setTitle(R.string.app_name)
        // Must come before the findViewById calls, which look inside this layout.
        setContentView(R.layout.d_rv)
        findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.rv).adapter = _adapter
        findViewById<RecyclerView>(R.id.rv).addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        findViewById<TextView>(R.id.tv_clear).setOnClickListener(_clearClicker)
        findViewById<TextView>(R.id.tv_close).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dismiss()
            }
        })
        setOnDismissListener { _cursor.close() }
    }

}
