/*
 * Covers the ad shown when the app is resumed and LoadingActivity, the screen that shows it. setUp
 * stores three ads, caches images for ads 1 and 3 only, and stores the display and reload settings
 * the tests then vary. The tests read the image as child 1 of LoadingActivity's content and the
 * close label as child 2.
 */
package com.network.xf850906891

import android.content.Intent
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.TextView
import com.network.xf850906891.ui.LoadingActivity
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ResumeAdTest {
    @Before
    fun setUp() {
        resetState()
        // Ads 1 and 3 are cached, 2 is not.
        kv("ads_loops", """[{"id":1,"action":"https://example.com/1"},{"id":2,"action":"https://example.com/2"},{"id":3,"action":"https://example.com/3"}]""")
        cacheAds()
        for ((key, value) in listOf("ads_index" to "0", "ads_remain" to "8", "min_remain" to "3", "ads_auto_close" to "1", "reload_ad" to "1", "reload_interval" to "60")) {
            kv(key, value)
        }
    }

    // Robolectric's default graphics can't decode the image, so LoadingActivity drops the cached file
    // as it does with a broken one: a test that shows several ads caches them again.
    private fun cacheAds() {
        for (id in listOf(1, 3)) File("stubs/server/ad.png").copyTo(File(app().cacheDir, "sub/ads_$id"), true)
    }

    @Test
    fun returningShowsACachedAdUnlessMemberOrWithinTheInterval() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        fun comeBack(): Intent? {
            main.pause().stop()
            main.start().resume()
            return shadowOf(app()).nextStartedActivity
        }
        // Leaving and coming back starts LoadingActivity and stores ads_mode 1.
        assertEquals(LoadingActivity::class.java.name, comeBack()!!.component!!.className)
        assertEquals("1", kv("ads_mode"))

        // A reload 30 s ago is inside the 60 s reload_interval, so no ad shows.
        lastReloadAd = (System.currentTimeMillis() / 1000).toInt() - 30
        assertNull(comeBack())
        lastReloadAd = 0
        kv("user_level", "1")
        // A member gets no ad.
        assertNull(comeBack())
        kv("user_level", "0")
        File(app().cacheDir, "sub").deleteRecursively()
        // With no cached image there is nothing to show.
        assertNull(comeBack())
    }

    private fun ad() = Robolectric.buildActivity(LoadingActivity::class.java).setup().get()

    private fun LoadingActivity.close() = findViewById<ViewGroup>(android.R.id.content).getChildAt(2) as TextView

    @Test
    fun countdownThenSkipThenAutoCloseOrRelabel() {
        kv("ads_remain", "2")
        kv("min_remain", "1")
        val closing = ad()
        // With auto close on, the label turns to 跳过广告 and the screen then finishes by itself.
        waitFor { closing.close().text == "跳过广告" }
        waitFor { closing.isFinishing }

        kv("ads_auto_close", "0")
        val staying = ad()
        // With ads_remain 2 and min_remain 1, the label first counts down 1 s. With auto close
        // off, it ends at 关闭广告 and waits for a tap.
        assertEquals("倒计时1秒", staying.close().text)
        waitFor { staying.close().text == "关闭广告" }
        assertFalse(staying.isFinishing)
        staying.close().performClick()
        assertTrue(staying.isFinishing)
    }

    @Test
    fun closeWaitsForTheMinimumUnlessMember() {
        val ad = ad()
        ad.close().performClick()
        // Before min_remain has run out, a tap on close does nothing.
        assertFalse(ad.isFinishing)

        kv("user_level", "1")
        val member = ad()
        // A member can skip at once.
        assertEquals("跳过广告", member.close().text)
        member.close().performClick()
        assertTrue(member.isFinishing)

        File(app().cacheDir, "sub").deleteRecursively()
        // Without a cached image, the screen finishes as soon as it opens.
        assertTrue(ad().isFinishing)
    }

    @Test
    fun theImageOpensTheActionAndBackIsHeld() {
        val ad = ad()
        ad.findViewById<ViewGroup>(android.R.id.content).getChildAt(1).performClick()
        val intent = shadowOf(ad).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/1", intent.dataString)
        // Back is held both as a key event and through onBackPressed, so the ad cannot be left
        // that way.
        assertTrue(ad.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        ad.onBackPressed()
        assertFalse(ad.isFinishing)

        // An action that no app handles opens nothing.
        shadowOf(app()).checkActivities(true)
        kv("ads_loops", """[{"id":1,"action":""}]""")
        cacheAds()
        // Tapping an image whose action is empty must not throw.
        ad().findViewById<ViewGroup>(android.R.id.content).getChildAt(1).performClick()
    }

    @Test
    fun theSearchFromAdsIndexSkipsUncachedAdsAndWraps() {
        // Each round records which ad opened and the ads_index left after it.
        val shown = (1..3).map {
            cacheAds()
            val ad = ad()
            ad.findViewById<ViewGroup>(android.R.id.content).getChildAt(1).performClick()
            shadowOf(ad).nextStartedActivity.dataString!!.last() + "@" + kv("ads_index")
        }
        // ads_index starts at 0 and ad 1 shows, leaving 1. From 1, the uncached ad 2 is passed
        // over and ad 3 shows, leaving 3. Index 3 is past the end, so the search wraps and ad 1
        // shows again.
        assertEquals(listOf("1@1", "3@3", "1@1"), shown)
    }

    @Test
    fun adsMode1TakesTheReloadSettings() {
        // ads_mode 1 makes the screen take reload_remain, reload_min_remain and reload_auto_close.
        // A 1 s display without auto close ends at 关闭广告, and a tap then closes it.
        kv("ads_mode", "1")
        kv("reload_remain", "1")
        kv("reload_min_remain", "0")
        kv("reload_auto_close", "0")
        val ad = ad()
        waitFor { ad.close().text == "关闭广告" }
        ad.close().performClick()
        assertTrue(ad.isFinishing)
    }
}
