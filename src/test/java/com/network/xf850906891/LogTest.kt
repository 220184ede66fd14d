/*
 * Exercises CrashHandler and LogHandler. The crash test installs a default handler that records,
 * for each crash message, how many files already hold it. It then gives CrashHandler a cap of two
 * files in its own directory and feeds it three crashes. The run log test appends, reads back and
 * resets the log.
 */
package com.network.xf850906891

import com.network.xf850906891.util.CrashHandler
import com.network.xf850906891.util.LogHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LogTest {
    @Test
    fun crashFilesKeepHeaderAndStackAtMostMaxNumAndTheNewestComesFirst() {
        val dir = File(app().cacheDir, "crashes")
        // Each crash is handed on only once its file is written.
        val handedOn = mutableListOf<String>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn.add(e.message + dir.listFiles()!!.count { it.readText().contains(e.message!!) }) }
        CrashHandler.init(app(), 2, dir.path + File.separator)
        val crashes = listOf("first", "second", "third").map { IllegalStateException(it) }
        for ((i, crash) in crashes.withIndex()) {
            // The pause keeps the file times apart, so the newest of the three files can be told
            // from the others.
            Thread.sleep(20)
            CrashHandler.uncaughtException(Thread.currentThread(), crash)
            waitFor { dir.listFiles()!!.any { it.readText().contains(crash.message!!) } }
            // The cap holds: one file, then two, then still two after the third crash.
            assertEquals(minOf(i + 1, 2), dir.listFiles()!!.size)
        }
        // Each entry ends in 1, so the default handler ran after that crash's file was written,
        // and exactly one file held it.
        assertEquals(listOf("first1", "second1", "third1"), handedOn)

        val newest = CrashHandler.getNewFile()!!.readText()
        assertTrue(newest.startsWith("crash_"))
        assertTrue(newest.contains("platform=android&ver=1.0"))
        assertTrue(newest.contains("java.lang.IllegalStateException: third\n\tat "))

        // removeAll keeps only the newest file, whose text must match the one read before.
        CrashHandler.removeAll()
        assertEquals(listOf(newest), dir.listFiles()!!.map { it.readText() })
    }

    @Test
    fun runLogAppendsReadsBackAndStartsEmptyOnInit() {
        LogHandler.writeToFile("a\n")
        LogHandler.writeToFile("线路b\n")
        assertEquals("a\n线路b\n", LogHandler.readFromFile())
        // init starts the log over, so the earlier text is gone.
        LogHandler.init(app())
        assertEquals("", LogHandler.readFromFile())
    }
}
