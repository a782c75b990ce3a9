package mellania.riddle

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.util.Log

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.PrintWriter

object LogDog : Thread.UncaughtExceptionHandler {
    private val PATH = "${Environment.getExternalStorageDirectory().path}/log"
    private var _adb = false                                      //输出到logcat中
    private var _file = false                                      //输出到文件中
    private var _defaultHandler: Thread.UncaughtExceptionHandler? = null
    private lateinit var _packageName: String
    private lateinit var _fileName: String
    private var _writer: PrintWriter? = null
    private var _packageManager: PackageManager? = null

    var TAG = "mellania.Log"

    fun i(tag: String, message: String?) {
        // When _tags is non-empty, only listed tags are logged; e() skips this filter, so errors
        // always pass.
        if (_tags.isNotEmpty() && !_tags.contains(tag)) return
        if (_adb) message?.apply { Log.i(tag, message) }
        // Flushed after every line so the file is complete if the process dies.
        if (_file) {getWriter()?.println("${Util.getNow()} i:$tag:$message");getWriter()?.flush();}
    }

    fun e(tag: String, message: String?) {
        if (_adb) message?.apply { Log.e(tag, message) }
        if (_file) {getWriter()?.println("${Util.getNow()} e:$tag:$message");getWriter()?.flush();}
    }

    fun w(tag: String, message: String?) {
        if (_tags.isNotEmpty() && !_tags.contains(tag)) return
        if (_adb) message?.apply { Log.w(tag, message) }
        if (_file) {getWriter()?.println("${Util.getNow()} w:$tag:$message");getWriter()?.flush();}
    }

    fun f(e: Exception) {
        if (!_file) return
        if (getWriter() == null) return
        getWriter()?.println("${Util.getNow()} f:${e.message}")
        e.printStackTrace(getWriter())
    }

    fun getWriter(): PrintWriter? {
        // The writer is opened once and reused until myclose clears it.
        if (_writer != null) return _writer
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
            Log.w(TAG, "sdcard unmounted,skip dump exception")
            // Without mounted external storage, file logging is silently off and callers get null.
            return null
        }
        var dir = File(PATH)
        if (!dir.exists()) dir.mkdirs()

        // _fileName is set only by fileMode(true), which must run before any file output.
        // FileWriter(file) replaces an existing file's content.
        var file = File("$PATH/$_fileName")
        try {
            _writer = PrintWriter(BufferedWriter(FileWriter(file)))
        } catch (e: IOException) {
            Log.e(TAG, "Failed to open $PATH/$_fileName")
            _writer = null
        }
        return _writer
    }

    //覆盖异常处理，
    override fun uncaughtException(thread: Thread, ex: Throwable) {
        val t = object : Thread() {
            override fun run() {
                Looper.prepare()
            }
        }
        t.start()  //新开一个线程并准备Looper
        //dump会调用myclose清空_defaultHandler，先保存下来
        val handler = _defaultHandler
        // A failing dump is only logged, so the saved handler still gets the exception.
        try {
            dump(ex);
        } catch (e: Exception) {
            Log.e(TAG, "Failed to dump because " + e.message)
            e.printStackTrace()
        }
        if (handler != null) {
            handler.uncaughtException(thread, ex);
        } else {
            try {
                // With no previous handler, waits three seconds and then kills the process.
                Thread.sleep(3000)
            } catch (e: InterruptedException) {
            }
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    private val _tags = arrayOf<String>()

    private fun dump(ex: Throwable) {
        /* 收集设备信息 */
        var w = getWriter() ?: return
        val now = Util.getNow()
        w.println(now)
        // Needs myinit since the last myclose, which sets _packageManager to null.
        val pi = _packageManager!!.getPackageInfo(_packageName, PackageManager.GET_ACTIVITIES);
        w.print("App Version: ")
        w.print(pi.versionName)
        w.print('_')
        w.println(pi.versionCode)

        w.print("OS Version: ")
        w.print(Build.VERSION.RELEASE)
        w.print("_")
        w.println(Build.VERSION.SDK_INT)

        w.print("Vendor: ")
        w.println(Build.MANUFACTURER)

        w.print("Model: ")
        w.println(Build.MODEL)

        w.print("AppVersion:")
        w.println(5)
        w.println()

        ex.printStackTrace(getWriter())
        w.flush()
        myclose()
        // The finished log is renamed with its timestamp, so the next open starts a new file.
        File("$PATH/$_fileName").renameTo(File("$PATH/$_fileName.${now}.txt"))
    }

    //adb:输出到logcat中
    //file:输出到SD卡上的一个文件里
    fun myinit(context: Context) {
        _packageName = context.packageName
        _packageManager = context.packageManager

        // Logcat output is on only when the build fingerprint contains "generic".
        _adb = Build.FINGERPRINT.contains("generic")
        fileMode(false)
    }

    fun fileMode(file: Boolean) {
        _file = file
        if (!_file) return
        // Keeps the previous handler so myclose can restore it.
        _defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        _fileName = "$_packageName.txt"
    }

    //关闭日志文件，恢复原来的异常处理
    fun myclose(){
        _writer?.close()
        _writer=null

        Thread.setDefaultUncaughtExceptionHandler(_defaultHandler);
        _defaultHandler = null;

        _packageManager?.apply { _packageManager = null }
    }
}
