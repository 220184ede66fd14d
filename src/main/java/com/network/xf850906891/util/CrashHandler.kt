/*
 * Writes each uncaught exception to a log file in a crash directory, then hands it to the handler
 * that was installed before. init stores the directory, the file cap, an optional listener and
 * device info, and registers this object as the default handler. uncaughtException builds a header
 * plus stack trace and passes it to writeNewFile, which trims the directory and then writes. All
 * state lives in this singleton, so init must run before the file methods read dirPath.
 */
package com.network.xf850906891.util

import android.content.Context
import android.util.Log
import com.network.xf850906891.ui.CommUrlApi
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

object CrashHandler : Thread.UncaughtExceptionHandler {
    /**
     * Upper bound on kept crash files; zero or less turns off writing in uncaughtException.
     */
    private var maxNum = 0
    private var dirPath: String? = null
    /**
     * Replaced in init by the common request parameters from CommUrlApi.
     */
    private var sysInfo: String = "暂无信息"

    private var crashListener: CrashListener? = null
    private var defaultCrashHandler: Thread.UncaughtExceptionHandler? = null

    fun init(
        context: Context,
        maxNum: Int = 1,
        dir: String = context.cacheDir.absolutePath + File.separator + "crash" + File.separator,
        listener: CrashListener? = null
    ) {
        dirPath = dir
        this.maxNum = maxNum
        crashListener = listener
        sysInfo = getSysInfo(context)
        val file = File(dir)
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Log.e("Crash 1", dir)
            } else
                Log.e("Crash 2", dir)
        }
        // Saved before replacing, so uncaughtException can still forward to the earlier handler.
        defaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    // 对所有文件按更新时间进行排序(从新到旧)
    fun getAllFiles(): Array<File>? {
        val files = File(dirPath).listFiles() ?: return emptyArray()
        // Orders newest first, e.g. modification times 300, 100, 200 become 300, 200, 100.
        if (files.size > 1) files.sortByDescending { it.lastModified() }
        return files
    }
    // first file of the list, i.e. the most recently modified one
    fun getNewFile(): File? {
        val files = getAllFiles()
        files?.let {
            Log.d("Crash", "getNewFile ${it.size}")
            if (it.isNotEmpty()) return it[0] }
        return null
    }
    // 删除最早的一个文件了
    fun removeAll() {
        val files = getAllFiles()
        // sorted() compares File objects by path name, so the deleted file is the one whose name
        // sorts first, not the last one in getAllFiles' order.
        files?.let { if (it.isNotEmpty()) it.sorted()[0].delete() }
    }
    // 在删除最早的文件以后，写入新的文件
    fun writeNewFile(path: String, name: String, body: String) {
        getAllFiles()?.let {
            // Only one file is removed per write, e.g. maxNum 1 with one existing log deletes it
            // and leaves just the new one.
            if (it.size >= maxNum) { // 最多只保留maxNum文件
                it.sorted()[0].delete() // 删除时间最早的文件
            }
            // 写入新的错误文件
            // Written on this thread, so the file exists before the crash is handed on.
            Log.d("Crash", "writeNewFile $path$name >> $body")
            // writeText replaces any file that already has this name.
            File(path, name).writeText(body)
        }
    }

    override fun uncaughtException(t: Thread?, e: Throwable?) {
        Log.d("Crash", "uncaughtException mDirPath = $dirPath, mMaxNum = $maxNum")
        // 保存crash信息到文件
        var fileName = "crash_${System.currentTimeMillis()}.log"
        // With a listener, its backFileRule result becomes the whole header and, below, also the
        // file name, dropping the default name, device info and message.
        var headerStr = crashListener?.backFileRule() ?: "$fileName\n\n$sysInfo\n\n${e?.message}"
        val crashMsgStr = StringBuilder(headerStr).append("\n" + getExceptionInfo(e))
        dirPath?.let {
            if (maxNum > 0) {
                fileName = crashListener?.backFileRule() ?: fileName
                writeNewFile(it, fileName, crashMsgStr.toString())
            }
        }
        // Lets the previous handler's normal crash handling run once the file is written.
        defaultCrashHandler?.uncaughtException(t, e)
    }

    private fun getSysInfo(context: Context): String {
        return CommUrlApi.getCommParams(context)
    }

    /**
     * Captures the full printStackTrace output as a string; a null throwable yields an empty
     * string.
     */
    private fun getExceptionInfo(e: Throwable?): String {
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        e?.printStackTrace(pw)
        return sw.toString()
    }

    interface CrashListener {
        fun backFileRule() : String
    }
}
