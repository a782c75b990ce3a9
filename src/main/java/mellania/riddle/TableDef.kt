package mellania.riddle

//表定义：表名、列名、列类型和索引
open class TableDef {
    var _T: String? = null
    /**
     * _TYPES must hold one TYPE_ constant per _COLUMNS entry, in the same order.
     */
    lateinit var _COLUMNS: Array<String>
    lateinit var _TYPES: IntArray
    var _UNIQUE_INDEXES: Array<Array<String>>? = null
    var _OTHER_INDEXES: Array<Array<String>>? = null

    companion object {
        val _ID = "_id"
        val TYPE_INT = 1
        val TYPE_TEXT = 2
        val TYPE_DATETIME = 3
    }
}
