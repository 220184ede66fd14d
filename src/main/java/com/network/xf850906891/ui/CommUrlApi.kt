package com.network.xf850906891.ui

import android.content.Context
import android.os.AsyncTask
import com.network.xf850906891.AngApplication
import com.network.xf850906891.R
import com.network.xf850906891.lastDownloadAd
import com.network.xf850906891.util.CrashHandler
import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Future
import kotlin.reflect.KMutableProperty0

object CommUrlApi {
    /**
     * Epoch seconds of the last myinfo request; the update request is stamped in lastDownloadAd.
     */
    var lastLoadMyInfo = 0

    // NoticeTask holds the helpers of the local store and of the common params; this one is never executed.
    private val helpers = AngApplication.NoticeTask()

    fun getLocalKV(context: Context, key: String): String {
        return helpers.getLocalKV(context, key)
    }

    fun setLocalKV(context: Context, key: String, value: String) {
        helpers.setLocalKV(context, key, value)
    }

    /**
     * A stored user_level of 1 or more is a membership (VIP or SVIP); only the server's answer stores it.
     */
    fun isVip(context: Context): Boolean {
        val level = getLocalKV(context, "user_level")
        return level != "" && level.toInt() >= 1
    }

    /**
     * The query sent with every request, NoticeTask.getUpdate's among them.
     */
    fun getCommParams(context: Context): String {
        return "platform=android&ver=" + helpers.getVersionName(context) + "&deviceid=" + helpers.getUniqueId(context) +
                "&code=" + helpers.getLocalKV(context, "code") + "&recomm_code=" + helpers.getLocalKV(context, "recomm_code") +
                "&f=" + helpers.getInstallTime(context)
    }

    private fun getApiDomain(context: Context): String {
        val domain = getLocalKV(context, "api_domain")
        return if (domain != "") domain else context.getString(R.string.api_domain)
    }

    /**
     * At most once per 300 s: fetches the config into the local store, then caches the ad images.
     */
    fun getUpdateInterval(context: Context): Future<Unit>? {
        return atMostEvery300s(context, ::lastDownloadAd) {
            if (fetchInto(it, "update")) {
                downloadAds(it)
            }
        }
    }

    /**
     * At most once per 300 s: fetches the user's info (user_level among it) into the local store.
     */
    fun getMyInfoInterval(context: Context): Future<Unit>? {
        return atMostEvery300s(context, ::lastLoadMyInfo) { fetchInto(it, "myinfo") }
    }

    // Runs the request in the background unless the stamp (epoch seconds) is less than 300 s old.
    private fun atMostEvery300s(context: Context, stamp: KMutableProperty0<Int>, request: (Context) -> Unit): Future<Unit>? {
        val now = (System.currentTimeMillis() / 1000).toInt()
        if (stamp.get() + 300 > now) {
            return null
        }
        stamp.set(now)
        val app = context.applicationContext
        return app.doAsync { request(app) }
    }

    // Stores each key of the JSON object answer as a string; a failure or another answer stores nothing.
    private fun fetchInto(context: Context, path: String): Boolean {
        val json: JSONObject
        try {
            json = JSONObject(URL(getApiDomain(context) + path + "?" + getCommParams(context)).readText())
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        for (key in json.keys()) {
            setLocalKV(context, key, json.get(key).toString())
        }
        return true
    }

    // Each ad of ads_loops is cached as cacheDir/sub/ads_<id>, where back2App and LoadingActivity look.
    private fun downloadAds(context: Context) {
        val ads = JSONArray(getLocalKV(context, "ads_loops").ifEmpty { "[]" })
        val dir = File(context.cacheDir, "sub")
        dir.mkdirs()
        for (i in 0 until ads.length()) {
            val ad = ads.getJSONObject(i)
            val file = File(dir, "ads_" + ad.get("id"))
            if (file.exists()) {
                continue
            }
            try {
                download(ad.getString("img"), file)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Written beside the target first, so a broken download never counts as cached.
    private fun download(img: String, file: File) {
        val connection = URL(img).openConnection()
        val total = connection.contentLength
        val part = File(file.path + ".part")
        connection.getInputStream().use { input ->
            part.outputStream().use { output ->
                val buffer = ByteArray(8192)
                var done = 0
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    output.write(buffer, 0, n)
                    done += n
                    if (total > 0) ImgDownProgressCallback(done * 100 / total)
                }
            }
        }
        part.renameTo(file)
    }

    /**
     * Uploads the newest crash file; it is deleted once the server answers 200, else kept for the next start.
     */
    class CrashTask : AsyncTask<Context, Void, String>() {
        override fun doInBackground(vararg params: Context): String {
            val context = params[0]
            val file = CrashHandler.getNewFile() ?: return ""
            try {
                val url = URL(getApiDomain(context) + "crash?" + getCommParams(context))
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.outputStream.use { it.write(file.readBytes()) }
                if (connection.responseCode == 200) {
                    file.delete()
                }
                return connection.responseCode.toString()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return ""
        }
    }
}
