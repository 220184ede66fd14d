/*
 * Keeps one run log, run.log in the cache directory, which init empties by deleting it and then
 * reopens; writeToFile appends raw bytes and readFromFile returns the whole text.
 */
package com.network.xf850906891.util

import android.content.Context
import java.io.File
import java.io.RandomAccessFile

object LogHandler {
    private var path: String? = null
    private var filename = "run.log"
    private var logfile: RandomAccessFile? = null

    fun init(context: Context) {
        val dir = context.cacheDir
        path = dir.absolutePath + File.separator
        val file = File(path)
        if (!file.exists()) {
            file.mkdirs()
        }
        val log = File(path + filename)
        if (log.exists()) {
            log.delete()
        }
        logfile = RandomAccessFile(log, "rw")
    }

    fun writeToFile(line: String) {
        val local = File(path + filename)
        // Seeking to the current length makes each write append instead of overwriting from the
        // start.
        logfile?.seek(local.length())
        logfile?.write(line.toByteArray())
    }

    fun readFromFile(): String {
        val local = File(path + filename)
        if (local.exists()) {
            return local.readText()
        }
        return ""
    }
}
