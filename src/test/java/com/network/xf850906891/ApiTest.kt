/*
 * Runs CommUrlApi and NoticeTask against TestServer, a local HTTP server. Its answer call maps a
 * path to a body and status, and its asked list records each request in order, with the body after
 * it. api_domain and api_notice in the local store point the app at that server. resetState runs
 * before each test, and waitAsyncTasks and waitFor block until the background work has landed.
 */
package com.network.xf850906891

import com.network.xf850906891.ui.CommUrlApi
import com.network.xf850906891.ui.MainActivity
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val server = TestServer()

    @Before
    fun setUp() = resetState()

    @org.junit.After
    fun tearDown() = server.close()

    @Test
    fun anActivityCreatedFetchesTheNoticeAndFlagsOnlyANewId() {
        server.answer("/notice", """{"result":"1","id":"7","action":"https://example.com/n","message":"hi"}""")
        kv("api_notice", server.url + "notice")
        Robolectric.buildActivity(MainActivity::class.java).create()
        waitAsyncTasks()
        // Each key of the notice answer is stored under its name with a notice_ prefix.
        assertEquals(listOf("1", "7", "https://example.com/n", "hi"), listOf("notice_result", "notice_id", "notice_action", "notice_message").map { kv(it) })
        assertTrue(server.asked[0].startsWith("/notice?platform=android&ver=1.0&deviceid="))
        assertTrue(isNeedShowNotice)

        isNeedShowNotice = false
        // The same id 7 is answered again, so the flag stays down; only a new id raises it.
        AngApplication.NoticeTask().execute(app())
        waitAsyncTasks()
        assertEquals(2, server.asked.size)
        assertFalse(isNeedShowNotice)

        // An answer without result still stores and flags the rest.
        server.answer("/notice2", """{"id":"8","action":"https://example.com/m","message":"ho"}""")
        kv("api_notice", server.url + "notice2")
        AngApplication.NoticeTask().execute(app())
        waitAsyncTasks()
        // notice_result keeps the earlier 1, because a key missing from the answer overwrites
        // nothing.
        assertEquals(listOf("1", "8", "https://example.com/m", "ho"), listOf("notice_result", "notice_id", "notice_action", "notice_message").map { kv(it) })
        assertTrue(isNeedShowNotice)
    }

    @Test
    fun updateStoresTheConfigAndCachesTheAdImageAtMostOnceIn300s() {
        // The ad's img points back at the test server, so the image download is a second request
        // to it.
        server.answer("/update", """{"reload_interval":60,"ads_loops":[{"id":5,"action":"a","img":"${server.url}ads/5"}]}""")
        server.answer("/ads/", "image")
        kv("api_domain", server.url)
        Robolectric.buildActivity(MainActivity::class.java).create()
        val ad = File(app().cacheDir, "sub/ads_5")
        waitFor { ad.exists() }
        assertEquals("image", ad.readText())
        assertEquals("60", kv("reload_interval"))
        assertEquals(5, JSONArray(kv("ads_loops")).getJSONObject(0).getInt("id"))
        assertTrue(server.asked.any { it.startsWith("/update?platform=android&") })
        // A second call within 300 s returns null instead of a Future.
        assertNull(CommUrlApi.getUpdateInterval(app()))
    }

    @Test
    fun anUpdateThatIsNotJsonChangesNothing() {
        server.answer("/update", "<html>")
        kv("api_domain", server.url)
        // get waits for the background work to end. A body that is not JSON makes fetchInto return
        // false, so downloadAds never runs.
        CommUrlApi.getUpdateInterval(app())!!.get(10, TimeUnit.SECONDS)
        assertEquals(1, server.asked.size)
        // Nothing was stored, so ads_loops still reads as empty.
        assertEquals("", kv("ads_loops"))
    }

    @Test
    fun myInfoWithUserLevel1MakesAMember() {
        server.answer("/myinfo", """{"user_level":"1"}""")
        assertFalse(CommUrlApi.isVip(app()))
        kv("api_domain", server.url)
        Robolectric.buildActivity(MainActivity::class.java).create()
        waitFor { CommUrlApi.isVip(app()) }
        // The activity start set the myinfo stamp, so an immediate second call is refused.
        assertNull(CommUrlApi.getMyInfoInterval(app()))
    }

    @Test
    fun theCrashFileIsDeletedAfter200AndKeptAfterAFailure() {
        val crash = File(app().cacheDir, "crash/crash_1.log")
        crash.writeText("boom")
        kv("api_domain", server.url)
        // A 500 answer leaves the file in place for the next start.
        server.answer("/crash", "", 500)
        CommUrlApi.CrashTask().execute(app()).get(10, TimeUnit.SECONDS)
        assertTrue(crash.exists())

        val ok = TestServer()
        ok.answer("/crash", "ok")
        kv("api_domain", ok.url)
        CommUrlApi.CrashTask().execute(app()).get(10, TimeUnit.SECONDS)
        ok.close()
        assertFalse(crash.exists())
        assertTrue(ok.asked[0].startsWith("/crash?platform=android&"))
        // The crash file's text travels as the POST body.
        assertTrue(ok.asked[0].endsWith(" boom"))
    }
}
