package com.network.xf850906891

import android.os.AsyncTask
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.network.xf850906891.ui.CommUrlApi
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

fun app(): AngApplication = RuntimeEnvironment.getApplication() as AngApplication

fun kv(key: String, value: String) = CommUrlApi.setLocalKV(app(), key, value)

fun kv(key: String): String = CommUrlApi.getLocalKV(app(), key)

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Fresh process-wide state, and the API pointed at a closed port: no test reaches a server it did not start. */
fun resetState() {
    lastDownloadAd = 0
    lastReloadAd = 0
    CommUrlApi.lastLoadMyInfo = 0
    isNeedShowNotice = false
    kv("api_domain", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort } + "/")
}

/** Idles the main looper until [done] holds, for at most 10 s. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!done() && System.currentTimeMillis() < end) {
        Thread.sleep(20)
        idle()
    }
    assertTrue(done())
}

/** Waits for the AsyncTasks started with execute() so far (they run one after another). */
fun waitAsyncTasks() {
    val latch = CountDownLatch(1)
    AsyncTask.SERIAL_EXECUTOR.execute { latch.countDown() }
    latch.await(10, TimeUnit.SECONDS)
    idle()
}

fun allViews(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { allViews(view.getChildAt(it)) } else emptyList()

fun findText(root: View, text: String): TextView? =
    allViews(root).filterIsInstance<TextView>().lastOrNull { it.text.toString() == text && it.isShown }

/** A server on 127.0.0.1 on a free port; the asked paths, with their bodies, are kept in [asked]. */
class TestServer : AutoCloseable {
    val asked = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    val url = "http://127.0.0.1:" + server.address.port + "/"

    fun answer(path: String, body: String, status: Int = 200) = server.createContext(path) { ex ->
        synchronized(asked) { asked.add(ex.requestURI.toString() + " " + ex.requestBody.readBytes().decodeToString()) }
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
