/*
 * Sets up process-wide state at startup and tracks whether any activity is visible, so the app can
 * react when it moves between foreground and background. onCreate registers the device identifier
 * library, records whether the stored version marker differs from 850906891, injects config,
 * installs the lifecycle callbacks, and starts crash and log handling, uploading a pending crash
 * file on a background pool. The callbacks count started activities: when the count reaches zero,
 * leaveApp marks the app as backgrounded, and the next start calls back2App. Both back2App and
 * onActivityCreated launch NoticeTask at most once per 300 seconds through the shared
 * lastLoadNotice, and back2App can also open LoadingActivity when a reload is due and a cached ad
 * file exists.
 */
package com.network.xf850906891

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Log
import com.github.gzuliyujiang.oaid.DeviceIdentifier
import com.network.xf850906891.ui.CommUrlApi
import com.network.xf850906891.ui.LoadingActivity
import com.network.xf850906891.util.AngConfigManager
import com.network.xf850906891.util.CrashHandler
import com.network.xf850906891.util.LogHandler
import me.dozen.dpreference.DPreference
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.Executors

var lastDownloadAd = 0

/**
 * Time in epoch seconds that back2App compares against now plus the reload interval; reloads are
 * allowed once this value plus the interval is at or before now.
 */
var lastReloadAd = 0

/**
 * Set to true by NoticeTask whenever the server returns a notice id that differs from the stored
 * one.
 */
var isNeedShowNotice = true

class AngApplication : Application() {

    companion object {
        const val PREF_LAST_VERSION = "pref_last_version"
    }

    /**
     * by lazy 的作用, 就可以更快的完成 "AngApplication.onCreate()", 从而更快的打开第一个界面
     * 而初始化 DPreference 之类的操作推迟到后面执行, 优化 App 的启动速度
     */
    val defaultDPreference: DPreference by lazy {
        DPreference(this, "${packageName}_preferences")
    }

    /**
     * True only on the first launch in which the stored version marker differs from 850906891; the
     * marker is written right away, so later launches read false.
     */
    var firstRun = false
        private set

    override fun onCreate() {
        super.onCreate()

        DeviceIdentifier.register(this);

        // first launch of this version
        firstRun = PreferenceManager.getDefaultSharedPreferences(this).getInt(PREF_LAST_VERSION, 0) != 850906891
        // apply writes in the background, so this launch keeps firstRun true and the next launch
        // finds the marker already stored.
        if (firstRun) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(PREF_LAST_VERSION, 850906891).apply()
        }
        AngConfigManager.inject(this)
        initBackgroundCallBack()

        // The crash upload runs on its own cached thread pool, so onCreate does not wait for the
        // network.
        CrashHandler.init(applicationContext)
        // CrashHandler.init must run before this check, since getNewFile reads its folder.
        if (CrashHandler.getNewFile() != null) {
            // upload the crash log file
            CommUrlApi.CrashTask().executeOnExecutor(Executors.newCachedThreadPool(), applicationContext)
        }


        LogHandler.init(applicationContext)
    }

    // app 在前台还是后台
    private var isRunInBackground = false
    /**
     * Number of activities between onActivityStarted and onActivityStopped; zero means nothing is
     * on screen.
     */
    private var appCount = 0
    /**
     * Epoch seconds of the last NoticeTask launch, shared by onActivityCreated and back2App so the
     * two paths together fetch at most once per 300 seconds.
     */
    private var lastLoadNotice = 0
    /**
     * Only onActivityCreated, onActivityStarted and onActivityStopped act; the other callbacks are
     * empty.
     */
    private fun initBackgroundCallBack() {
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

            }

            override fun onActivityDestroyed(activity: Activity) {

            }

            // Example: if lastLoadNotice is 1000, a creation at 1299 skips the fetch and one at
            // 1300 starts NoticeTask and sets lastLoadNotice to 1300.
            override fun onActivityCreated(activity: Activity, outState: Bundle?) {
                val now = (System.currentTimeMillis() / 1000).toInt()
                if(lastLoadNotice + 300 <= now){
                    lastLoadNotice = now
                    NoticeTask().execute(activity)
                }
            }

            // The counter goes up first, and back2App runs only if leaveApp has marked the app as
            // backgrounded, so moving from one activity to another inside the app does not trigger
            // it.
            override fun onActivityStarted(activity: Activity) {
                appCount++
                if (isRunInBackground) {
                    back2App(activity)
                    CommUrlApi.getMyInfoInterval(activity)
                    CommUrlApi.getUpdateInterval(activity)
                }
            }

            override fun onActivityResumed(activity: Activity) {

            }

            override fun onActivityPaused(activity: Activity) {

            }

            // When the last started activity stops, the count hits zero and leaveApp marks the app
            // as backgrounded before the interval calls run.
            override fun onActivityStopped(activity: Activity) {
                appCount--
                if (appCount == 0) {
                    leaveApp(activity)
                    CommUrlApi.getMyInfoInterval(activity)
                    CommUrlApi.getUpdateInterval(activity)
                }
            }
        })
    }

    /**
     * Fetches the notice endpoint off the main thread and keeps the response fields in the
     * "com.sub.shaowsocks" preferences; its result is always "" and onPostExecute ignores it.
     */
    class NoticeTask(): AsyncTask<Context, Void, String>() {

        lateinit var context: Context
        /**
         * Assigned only after the response parses as JSON; getUpdate returns before reading it if
         * parsing fails.
         */
        lateinit var jsonObj: JSONObject


        @Throws(PackageManager.NameNotFoundException::class)
        fun getVersionName(context: Context): String {
            val packageManager = context.packageManager
            val packageInfo: PackageInfo = packageManager.getPackageInfo(context.packageName, 0)
            return packageInfo.versionName
        }

        /**
         * The id is computed once, from ANDROID_ID followed by Build.SERIAL, then cached under
         * SUB_UNICODE, so later calls return the stored string.
         */
        fun getUniqueId(context: Context): String {
            val prefName = "com.sub.shaowsocks"
            val sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
            var unicode: String = sp.getString("SUB_UNICODE", "")

            if (unicode.equals("")) {
                unicode = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID
                ) + Build.SERIAL

                val editor = sp.edit()
                editor.putString("SUB_UNICODE", unicode)
                editor.commit()
            }
            return unicode
        }
        fun getInstallTime(context: Context): String{
            return context.getSharedPreferences("com.sub.shaowsocks", Context.MODE_PRIVATE).getString("SUB_INSTALL_TIME", "")
        }

        fun setInstallTime(context: Context, install_time: String){
            val editor = context.getSharedPreferences("com.sub.shaowsocks", Context.MODE_PRIVATE).edit()
            editor.putString("SUB_INSTALL_TIME", install_time)
            editor.commit()
        }
        fun getLocalKV(context: Context, key:String): String{
            return context.getSharedPreferences("com.sub.shaowsocks", Context.MODE_PRIVATE).getString(key, "")
        }

        fun setLocalKV(context: Context, key: String, value: String){
            val editor = context.getSharedPreferences("com.sub.shaowsocks", Context.MODE_PRIVATE).edit()
            editor.putString(key, value)
            editor.commit()
        }

        /**
         * On API 24 and up the date is zero-padded; on older versions each part is plain, so the
         * third month's fifth day gives 3-5 instead of 03-05.
         */
        fun getToday(): String{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return SimpleDateFormat("yyyy-MM-dd").format(Date())
            } else {
                val cal: Calendar = Calendar.getInstance()
                // Calendar.MONTH is zero-based
                return cal.get(Calendar.YEAR).toString() + "-" + (cal.get(Calendar.MONTH) + 1).toString() + "-" + cal.get(
                    Calendar.DATE).toString()
            }
        }

        /**
         * Appends the common query parameters to the given endpoint, reads the whole body, and
         * copies each non-empty field into local storage. It returns the raw body, or "" when the
         * read fails or the body is not valid JSON.
         */
        fun getUpdate(context:Context, update_domain: String): String {
            var content = ""
            val update_url = update_domain + "?" + CommUrlApi.getCommParams(context)
            Log.e("TAG", update_url)
            try {
                // get URL content
                val url = URL(update_url)

                // If this throws, content stays "" and the parsing block is skipped entirely.
                content = url.readText()
                Log.e("TAG", content)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (content.length > 0) {
                try{
                    jsonObj = JSONObject(content)
                }catch(e: JSONException){
                    e.printStackTrace()
                    return ""
                }

                // A key missing from the response reads as "" and leaves its stored value alone.
                if (jsonObj.optString("result") != "") {
                    setLocalKV(context, "notice_result", jsonObj.optString("result"))
                }

                // The flag is raised before the new id is saved, because the comparison needs the
                // old value still in storage.
                if (jsonObj.optString("id") != "") {
                    val old_id = getLocalKV(context, "notice_id")
                    if(old_id != jsonObj.optString("id")){
                        isNeedShowNotice = true
                        Log.e("TAG", "needShowNotice")
                    }
                    setLocalKV(context, "notice_id", jsonObj.optString("id"))
                }

                if(jsonObj.optString("action") != ""){
                    setLocalKV(context, "notice_action", jsonObj.optString("action"))
                }

                if(jsonObj.optString("message") != ""){
                    // Unlike the other fields, message is stored through CommUrlApi.setLocalKV
                    // rather than this class's helper.
                    CommUrlApi.setLocalKV(context, "notice_message", jsonObj.optString("message"))
                }
            }
            return content;
        }

        /**
         * With no stored api_notice endpoint the task does nothing; it needs a Context as its
         * first parameter.
         */
        override fun doInBackground(vararg params: Context): String {

            context = params[0];
            val api_domain = getLocalKV(context, "api_notice");
            if(api_domain == ""){
                return ""
            }
            getUpdate(params[0], api_domain);
            return ""
        }

        override fun onPreExecute() {}

        override fun onPostExecute(result: String) {
        }
    }

    /**
     * Clears the background flag, then fetches the notice under the same 300 second limit as
     * onActivityCreated. For users who are not VIP, it may also open LoadingActivity.
     */
    private fun back2App(activity: Activity) {
        isRunInBackground = false
        val now = (System.currentTimeMillis() / 1000).toInt()
        if(lastLoadNotice + 300 <= now){
            lastLoadNotice = now
            NoticeTask().execute(activity)
        }

        // VIP users get the notice fetch but never reach the ad reload logic.
        if(CommUrlApi.isVip(this)){
            return
        }

        // 定时
        val reload_interval = CommUrlApi.getLocalKV(this, "reload_interval")
        // With no stored value the interval defaults to 60, so with lastReloadAd at 500 a return
        // at 559 exits here and a return at 560 goes on.
        val interval = if(reload_interval.equals("")) 60 else reload_interval.toInt()
        if(lastReloadAd + interval > now){
            return
        }

        val reload_ad = CommUrlApi.getLocalKV(this, "reload_ad")
        Log.e("TAG", "reload:" + reload_ad)
        // ads_mode is set to "1" once the interval check passes, whether or not a reload follows.
        CommUrlApi.setLocalKV(this, "ads_mode", "1")
        if(!reload_ad.equals("") && reload_ad.toInt() != 0){
            var reload_string = ""
            val ad_loops = CommUrlApi.getLocalKV(this, "ads_loops")
            val jsonArray = JSONArray(ad_loops)
            if(jsonArray.length() > 0) {
                // Takes the first entry, in array order, whose file cacheDir/sub/ads_<id> already
                // exists.
                for (i in 0..jsonArray.length()-1) {
                    val jsonObj = JSONObject(jsonArray.get(i).toString())
                    val file = File(cacheDir.toString() + File.separator + "sub"+ File.separator +"ads_" + jsonObj.get("id"))
                    if (file.exists()) {
                        reload_string = jsonObj.get("id").toString()
                        break
                    }
                }
            }

            // LoadingActivity opens only when a cached ad file was found; otherwise only the log
            // line runs.
            if(reload_string != ""){
                activity.startActivity(Intent(activity, LoadingActivity::class.java))
            }
            Log.e("TAG", "back2app id:" + reload_string)
        }
    }

    /**
     * Sets the flag that onActivityStarted checks, so the next activity start counts as a return
     * to the app.
     */
    private fun leaveApp(activity: Activity) {
        isRunInBackground = true
        CommUrlApi.getMyInfoInterval(activity)
        CommUrlApi.getUpdateInterval(activity)
    }
}
