package mellania.riddle

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Environment
import java.io.File
import java.io.FileWriter
import java.io.InputStream
import org.json.JSONArray
import org.json.JSONObject

object DB {

    /**
     * Repeat calls do nothing until myclose clears the helper. Touching readableDatabase opens the
     * file, so onCreate or onUpgrade runs and the tables exist before the count query. COUNT(*)
     * always yields one row, so the import runs only when the riddle table has zero rows.
     */
    fun myinit(context: Context) {
        if (_implementation != null) return
        _implementation = Imple(context)
        _implementation!!.readableDatabase
        // fill an empty riddle table from the bundled raw resource
        if (getIntMinus1(TblRiddle, "COUNT(*)", null) == 0) {
            context.resources.openRawResource(R.raw.riddle).use { stream ->
                import(stream)
            }
        }
    }
    /**
     * Throws a NullPointerException if myinit has not run or myclose has already run. Every write
     * in this object goes through here.
     */
    fun sql(): SQLiteDatabase { return _implementation!!.writableDatabase }

    /**
     * Clearing the reference lets a later myinit open a new helper. Until then, every accessor
     * that dereferences the helper throws.
     */
    fun myclose() {
        LogDog.i(TAG, "Closing database")
        _implementation?.close()
        _implementation = null
    }

    fun query(db: SQLiteDatabase, t:TableDef, where: String?, orderBy: String? = null) : Cursor {
        // _ID is placed before the table's own columns, so a cursor holds the id followed by
        // _COLUMNS in their declared order. The where text is raw SQL with no bound arguments.
        return db.query(t._T, arrayOf(TableDef._ID) + t._COLUMNS, where, null, null, null, orderBy)
    }

    fun query(t:TableDef, where: String?, orderBy: String? = null) : Cursor {
        return query(_implementation!!.readableDatabase, t, where, orderBy)
    }

    /**
     * Reads only the first matching row. It returns -1 when no row matches, so a stored value of
     * -1 looks the same as a missing row.
     */
    fun getIntMinus1(t: TableDef, column: String, where :String?) : Int {
        val cur = _implementation!!.readableDatabase.query(t._T, arrayOf(column), where, null, null, null, null)
        val ret = if (cur.moveToNext()) cur.getInt(0) else -1
        cur.close()
        return ret
    }

    fun getIntMinus1(t: TableDef, column: String, id:Long) : Int {
        // Builds an equality clause on the id column. For id 5 this is TableDef._ID followed by
        // "=5".
        return getIntMinus1(t, column, TableDef._ID + "=" + id)
    }

    fun getLongMinus1(t: TableDef, column: String, where :String) : Long {
        val cur = _implementation!!.readableDatabase.query(t._T, arrayOf(column), where, null, null, null, null)
        val ret = if (cur.moveToNext()) cur.getLong(0) else -1L
        cur.close()
        return ret
    }

    fun getLongMinus1(t: TableDef, column: String, id:Long) : Long {
        return getLongMinus1(t, column, TableDef._ID + "=" + id)
    }

    /**
     * Returns null when no row matches, and also when the first row's value is SQL NULL.
     */
    fun getString(t: TableDef, column: String, where :String?) : String? {
        val cur = _implementation!!.readableDatabase.query(t._T, arrayOf(column), where, null, null, null, null)
        val ret = if (cur.moveToNext()) cur.getString(0) else null
        cur.close()
        return ret
    }

    fun getString(t: TableDef, column: String, id:Long) : String? {
        return getString(t, column, TableDef._ID + "=" + id)
    }

    /**
     * Writes every riddle row, ordered by id, as a JSON object with a "name" and a "list" array.
     * This is the same shape import reads back.
     */
    fun export() {
        val cur = query(TblRiddle, null, TableDef._ID)
        val iid = cur.getColumnIndex(TableDef._ID)
        val iface = cur.getColumnIndex(TblRiddle._face)
        val ibottom = cur.getColumnIndex(TblRiddle._bottom)
        val ihint = cur.getColumnIndex(TblRiddle._hint)
        val istar = cur.getColumnIndex(TblRiddle._star)
        val itradition = cur.getColumnIndex(TblRiddle._traditional)

        val root = JSONObject()
        root.put("name", TblRiddle._T)
        val list = JSONArray()
        root.put("list", list)

        while (cur.moveToNext()) {
            val row = JSONObject()
            row.put(TableDef._ID, cur.getInt(iid))
            row.put(TblRiddle._face, cur.getString(iface))
            row.put(TblRiddle._bottom, cur.getString(ibottom))
            val hint = cur.getString(ihint)
            // Empty hints, and stars or traditional flags of zero or less, are left out. A
            // re-import then leaves those columns unset on insert and unchanged on update.
            if (!hint.isNullOrEmpty()) row.put(TblRiddle._hint, hint)
            val star = cur.getInt(istar)
            if (star > 0) row.put(TblRiddle._star, star)
            val tradition = cur.getInt(itradition)
            if (tradition > 0) row.put(TblRiddle._traditional, tradition)

            list.put(row)
        }
        cur.close()

        // FileWriter does not create the log directory, so it is made first.
        val f = Environment.getExternalStorageDirectory().path + "/log/riddle.json"
        File(f).parentFile.mkdirs()
        // Overwrites any earlier export at the same path. toString(2) indents the JSON by two
        // spaces.
        FileWriter(f).use { wt ->
            wt.write(root.toString(2))
        }
    }

    /**
     * Reads the whole stream into memory before parsing. Each row is written with its own
     * statement and no transaction. A row missing the id, face or bottom throws a JSONException,
     * which stops the loop; rows already written stay.
     */
    fun import(inputStream: InputStream) {
        var text = ""
        inputStream.bufferedReader().use {
            text = it.readText()
        }

        val root = JSONObject(text)
        val list = root.getJSONArray("list")

        val values = ContentValues()
        for (i in 0 until list.length()) {
            val row = list.get(i) as JSONObject
            // The one ContentValues object is reused, so clearing it keeps optional fields from
            // the previous row out of this one.
            values.clear()
            val id = row.getInt(TableDef._ID)
            values.put(TableDef._ID, id)
            values.put(TblRiddle._bottom, row.getString(TblRiddle._bottom))
            val face = row.getString(TblRiddle._face)
            values.put(TblRiddle._face, face)
            if (row.has(TblRiddle._hint)) values.put(TblRiddle._hint, row.getString(
                TblRiddle._hint))
            if (row.has(TblRiddle._star)) values.put(TblRiddle._star, row.getInt(TblRiddle._star))
            if (row.has(TblRiddle._traditional)) values.put(TblRiddle._traditional, row.getInt(
                TblRiddle._traditional))
            // The insert keeps the JSON id. If the insert fails for any reason, such as an
            // existing id or a unique-index clash, the row with that id is updated instead; an
            // update that matches no row changes nothing.
            try {
                sql().insertOrThrow(TblRiddle._T, null, values)
            } catch (e: Exception) {
                sql().update(TblRiddle._T, values, TableDef._ID + "=" + id, null)
            }
        }
    }

    private class Imple(context: Context) : SQLiteOpenHelper(context, "riddle.db", null, VERSION) {

        override fun onCreate(db: SQLiteDatabase) {
            createTables(db)
        }

        /**
         * Runs the same creation code as onCreate. CREATE TABLE fails on tables that already
         * exist; the failure is logged and skipped, so only missing tables and indexes get
         * created. Existing columns are never changed.
         */
        override fun onUpgrade(
            db: SQLiteDatabase,
            oldVersion: Int,
            newVersion: Int
        ) {
            createTables(db)
        }

        /**
         * _COLUMNS and _TYPES are matched by position and must be the same length. For columns a
         * and b typed TYPE_INT and a text type, the statement is "CREATE TABLE T ( id INTEGER
         * PRIMARY KEY , a INTEGER , b TEXT  ) ".
         */
        private fun createTables(db: SQLiteDatabase) {
            val sql = StringBuilder()
            for (t in _tables) {
                sql.delete(0, sql.length)
                sql.append("CREATE TABLE ").append(t._T).append(" ( ").append(TableDef._ID).append(" INTEGER PRIMARY KEY ")
                for (i in t._COLUMNS.indices) {
                    sql.append(", ").append(t._COLUMNS[i]).append(if (t._TYPES[i] == TableDef.TYPE_INT || t._TYPES[i] == TableDef.TYPE_DATETIME) " INTEGER " else " TEXT ")
                }
                sql.append(" ) ")

                try {
                    db.execSQL(sql.toString())
                } catch (e: Exception) {
                    LogDog.e(TAG, "Error run sql:" + e.message + ", sql:" + sql)
                }
            }

            createIndexes(db)
        }

        /**
         * Index names come from the table name, _ux_ or _x_, and the index's position in its list.
         * For example, the second unique index on table T is T_ux_1. Each index's column list is
         * joined with commas.
         */
        private fun createIndexes(db: SQLiteDatabase) {
            val sql = StringBuilder()
            for (t in _tables) {
                if (t._UNIQUE_INDEXES != null) {
                    for ((ii, indexes) in t._UNIQUE_INDEXES!!.withIndex()) {
                        sql.delete(0, sql.length)
                        sql.append("CREATE UNIQUE INDEX ").append(t._T).append("_ux_").append(ii).append(" ON ")
                            .append(t._T).append("(")
                        for (i in indexes.indices) {
                            if (i > 0) sql.append(", ")
                            sql.append(indexes[i])
                        }
                        sql.append(")")

                        try {
                            db.execSQL(sql.toString())
                        } catch (e: Exception) {
                            LogDog.e(TAG, "Error run sql:" + e.message + ", sql:" + sql)
                        }
                    }
                }

                if (t._OTHER_INDEXES != null) {
                    for ((ii, indexes) in t._OTHER_INDEXES!!.withIndex()) {
                        sql.delete(0, sql.length)
                        sql.append("CREATE INDEX ").append(t._T).append("_x_").append(ii).append(" ON ")
                            .append(t._T).append("(")
                        for (i in indexes.indices) {
                            if (i > 0) sql.append(", ")
                            sql.append(indexes[i])
                        }
                        sql.append(")")

                        try {
                            db.execSQL(sql.toString())
                        } catch (e: Exception) {
                            LogDog.e(TAG, "Error run sql:" + e.message + ", sql:" + sql)
                        }
                    }
                }
            }
        }
    }

    private const val TAG = "DB"
    private var _implementation : Imple? = null
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases.
     */
    private const val VERSION = 1
    /**
     * Tables are created in this order, and each gets the indexes listed in its definition.
     */
    private val _tables = arrayOf<TableDef>(TblRiddle, TblScore)
}
