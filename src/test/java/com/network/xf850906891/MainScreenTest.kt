/*
 * Drives MainActivity and LineActivity through their views: the proxy mode choice, the line switch
 * guarded by the connection, the one-time notice, and picking a line. findText finds a view by its
 * text anywhere under a root, and tap clicks it, so each step goes through the listeners a user
 * reaches. tap throws if the text is not on screen.
 */
package com.network.xf850906891

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.network.xf850906891.ui.LineActivity
import com.network.xf850906891.ui.LineItem
import com.network.xf850906891.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Before
    fun setUp() = resetState()

    /**
     * This is the explanatory text of the mode choice; its presence shows whether that alert is on
     * screen.
     */
    private val modeChoice = "使用智能加速模式时，对大陆常用的APP和网站不进行加速，如需对所有的流量进行加速，请使用全局加速"

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.tap(text: String) = findText(window.decorView, text)!!.performClick()

    @Test
    fun proxyModeChoiceSavesTheModeAndRelabels() {
        val main = main()
        // Each pass picks one mode and checks the saved value, the label and its colour: smart
        // mode is 3 and green, global mode is 0 and white.
        for ((button, mode, colour) in listOf(Triple("智能代理", "3", "#00B38A"), Triple("全局代理", "0", "#FFFFFF"))) {
            main.proxyMode.performClick()
            assertTrue(findText(main.window.decorView, modeChoice) != null)
            main.tap(button)
            assertEquals(mode, app().defaultDPreference.getPrefString("pref_routing_mode", ""))
            assertEquals(button, main.proxyMode.text.toString())
            assertEquals(Color.parseColor(colour), main.proxyMode.currentTextColor)
            // Making a choice removes the alert.
            assertNull(findText(main.window.decorView, modeChoice))
        }
        main.proxyMode.performClick()
        main.tap("智能代理")
        // A fresh activity reads the saved 3 back, so the choice outlives the screen.
        assertEquals("智能代理", main().proxyMode.text.toString())
    }

    @Test
    fun lineSwitchOpensTheLinesOnlyWhileDisconnected() {
        val main = main()
        main.findViewById<View>(R.id.line).performClick()
        // While disconnected, the line view starts LineActivity directly.
        assertEquals(LineActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        main.tap("连接")
        assertTrue(main.isRunning())
        main.findViewById<View>(R.id.line).performClick()
        // Cancelling the prompt leaves the connection running.
        main.tap("取消")
        assertTrue(main.isRunning())
        main.findViewById<View>(R.id.line).performClick()
        assertTrue(findText(main.window.decorView, "切换线路需要先断开链接") != null)
        // Confirming disconnects and brings back the connect label. The later null check shows
        // that no LineActivity was started while connected.
        main.tap("立即断开")
        assertFalse(main.isRunning())
        assertTrue(findText(main.window.decorView, "连接") != null)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun theNoticeShowsOnceAndOpensItsAction() {
        kv("notice_message", "hello")
        kv("notice_action", "https://example.com/n")
        // The flag is set by hand so the resume inside setup shows the stored notice.
        isNeedShowNotice = true
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        assertTrue(findText(main.window.decorView, "hello") != null)
        main.tap("查看")
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/n", intent.dataString)

        // A second resume finds the flag cleared and shows nothing.
        controller.pause().resume()
        assertNull(findText(main.window.decorView, "hello"))

        // With no app for the action, 查看 opens nothing.
        shadowOf(app()).checkActivities(true)
        isNeedShowNotice = true
        controller.pause().resume()
        // The tap must not throw even though no activity can take the intent.
        main.tap("查看")
    }

    @Test
    fun lineActivityListsTheLinesAndKeepsTheTappedOne() {
        kv("lines", """[{"id":999,"name":"Auto","cid":0},{"id":3,"name":"Tokyo","cid":7}]""")
        val lines = Robolectric.buildActivity(LineActivity::class.java).setup().get()
        val list = lines.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        assertEquals(listOf("Auto", "Tokyo"), (0 until list.adapter.count).map { (list.adapter.getItem(it) as LineItem).name })
        // Tapping the second row stores Tokyo's id 3 and finishes the screen.
        shadowOf(list).performItemClick(1)
        assertEquals("3", kv("area_id"))
        assertTrue(lines.isFinishing)
    }
}
