package mellania.riddle

object TblRiddle : TableDef() {
    val _face = "face"
    val _bottom = "bottom"
    val _hint = "hint"
    val _star = "star"
    val _traditional = "traditional"
    val _bookmark = "bookmark"
    val _used = "used"

    //初始化基础表
    init {
        _T = "Riddle"
        // Seven columns matched by position to seven types; _bookmark and _used each get a
        // non-unique index.
        _COLUMNS = arrayOf(_face, _bottom, _hint, _star, _traditional, _bookmark, _used)
        _TYPES = intArrayOf(TYPE_TEXT, TYPE_TEXT, TYPE_TEXT, TYPE_INT, TYPE_INT, TYPE_INT, TYPE_DATETIME)
        _OTHER_INDEXES = arrayOf(arrayOf(_bookmark), arrayOf(_used))
    }
}
