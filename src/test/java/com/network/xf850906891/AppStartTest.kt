/*
 * Checks what the application start leaves behind: the last version code in the default
 * preferences, the crash directory, and the run log in the cache directory. It then builds
 * MainActivity through setup and checks the default mode label.
 */
package com.network.xf850906891

import android.preference.PreferenceManager
import com.network.xf850906891.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsOnTheMainScreen() {
        val app = app()
        assertEquals(850906891, PreferenceManager.getDefaultSharedPreferences(app).getInt(AngApplication.PREF_LAST_VERSION, 0))
        assertTrue(File(app.cacheDir, "crash").isDirectory)
        assertTrue(File(app.cacheDir, "run.log").exists())

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("全局代理", main.proxyMode.text.toString())
        // Prints the visible texts of the main screen for inspection; nothing is asserted on them.
        val shown = allViews(main.window.decorView).filterIsInstance<android.widget.TextView>().filter { it.isShown }
        println("Main screen shows: " + shown.joinToString(" | ") { it.text })
    }
}
