/*
 * Shows a full-screen cached ad image, with a countdown or skip pill in the top-right corner and a
 * line of text beneath it. onCreate reads the ad list and timing settings from shared preferences,
 * picks the next ad whose image file exists in the cache, and starts a one-second Timer. Each tick
 * is posted through mHandler to the main thread, where remain and min_remain count down.
 * min_remain decides when a tap on the pill may close the screen, and remain decides when the
 * screen finishes itself or switches to a close label. The back key is swallowed, so the screen
 * ends only through the countdown, the pill, or an early finish when no ad is found.
 */
package com.network.xf850906891.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.network.xf850906891.R
import com.network.xf850906891.lastReloadAd

import java.io.File
import java.util.Timer
import java.util.TimerTask

import org.json.JSONArray
import org.json.JSONObject

class LoadingActivity : BaseActivity(){
    /**
     * Ticks left before the screen closes itself; replaced from preferences in onCreate before the
     * timer starts.
     */
    private var remain:Int = 8
    /**
     * Ticks left before a tap on the pill may close the screen; its value is the number shown in
     * the countdown label.
     */
    private var min_remain:Int = 4
    /**
     * 1 means finish when remain runs out; any other value only relabels the pill with the close
     * text.
     */
    private var auto_close = 1
    /**
     * Target of the chosen ad, taken from its JSON entry and opened when the image is tapped.
     */
    private var action = ""
    private var timer: Timer = Timer()

    private lateinit var loadingClose:TextView

    private lateinit var loadingImg:ImageView
    /**
     * The field is initialised while the activity is constructed on the main thread, so messages
     * are handled there. TimerTask.run executes on the Timer's own thread and must not touch views
     * directly.
     */
    private val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // With remain 8 and min_remain 4, ticks one to four show the countdown from 4 to
                // 1. Ticks five to eight show the skip label. Tick nine finds remain at 0 and
                // stops the timer.
                1003 -> {
                    if (remain == 0){
                        if (auto_close == 1){
                            finish()
                        }else{
                            loadingClose.setText("关闭广告")
                        }
                        timer.cancel()
                    }else if (remain > 0){
                        if(min_remain > 0){
                            loadingClose.setText("倒计时${min_remain}秒")
                            min_remain--
                        }else{
                            loadingClose.setText("跳过广告")
                        }
                        loadingClose.setVisibility(View.VISIBLE)
                        remain--
                    }

                }
            }
        }
    }

    /**
     * Returns the empty string when the key is absent; callers that apply toInt to the result need
     * the key stored as an integer string.
     */
    fun getLocalKV(context: Context,key:String):String{
        val sharedPreferences:SharedPreferences = context.getSharedPreferences("com.sub.shaowsocks", Context.MODE_PRIVATE)
        val value: String? = sharedPreferences.getString(key, "")
        return value!!
    }

    /**
     * commit writes synchronously, so the saved value is on disk before onCreate continues.
     */
    fun setLocalKV(context: Context,key: String,value:String){
        val sharedPreferences:SharedPreferences = context.getSharedPreferences("com.sub.shaowsocks", Context.MODE_PRIVATE)
        val sedit = sharedPreferences.edit()
        sedit.putString(key,value)
        sedit.commit()
    }

    // 全透状态栏
    fun setStatusBarTranslucent(window: Window) {
        // 全透
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        // navigationBarDividerColor exists only from API 28, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.navigationBarDividerColor = Color.TRANSPARENT
        }
    }

    fun setStatusBarTextColorDark(window: Window){
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarTranslucent(window)

        setContentView(R.layout.layout_loading)
        // Records the creation time in epoch seconds in the shared top-level lastReloadAd.
        lastReloadAd = (System.currentTimeMillis()/1000).toInt()

        // Pixel size divided by density gives the size in dp; applyDimension below turns those dp
        // values back into pixels.
        val screenWidth = resources.displayMetrics.widthPixels/resources.displayMetrics.density

        val screenHeight = resources.displayMetrics.heightPixels/resources.displayMetrics.density

        val statusHeight = StatusBarUtil.getStatusBarHeight(this)/resources.displayMetrics.density

        val navgHeight = StatusBarUtil.getNavigationBarHeight(this)/resources.displayMetrics.density

        loadingImg = ImageView(this)
        loadingImg.setScaleType(ImageView.ScaleType.CENTER_CROP)
        val layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT
        )
        layoutParams.gravity = Gravity.LEFT
        layoutParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            screenWidth,
            resources.displayMetrics
        ).toInt()
        // The height adds the status and navigation bar heights, so the image also fills the area
        // behind the transparent bars.
        layoutParams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            screenHeight+statusHeight+navgHeight,
            resources.displayMetrics
        ).toInt()
        addContentView(loadingImg, layoutParams)


        loadingClose = TextView(this)
        loadingClose.setSingleLine()
        loadingClose.setTextColor(Color.rgb(0xff, 0xff, 0xff))
        loadingClose.setTextSize(13f)
        loadingClose.gravity = Gravity.CENTER

        val layoutParamsClose = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParamsClose.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            statusHeight+10,
            resources.displayMetrics
        ).toInt()
        // A 70 dp wide pill whose left edge sits 94 dp from the right edge leaves a 24 dp gap on
        // the right.
        layoutParamsClose.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            screenWidth-94,
            resources.displayMetrics
        ).toInt()
        layoutParamsClose.gravity = Gravity.LEFT
        layoutParamsClose.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            70f,
            resources.displayMetrics
        ).toInt()
        layoutParamsClose.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            28f,
            resources.displayMetrics
        ).toInt()
        val gradientDrawable = GradientDrawable()
        // layoutParamsClose.height is already in pixels and goes through a second dp conversion.
        // At density 3, 28 dp is 84 px, and 0.5 × 84 = 42 dp gives a 126 px radius.
        val radius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.5*layoutParamsClose.height).toFloat(),
            resources.displayMetrics
        ).toInt()
        gradientDrawable.setColor(Color.parseColor("#000000"))
        gradientDrawable.cornerRadius = radius.toFloat()
        // 0x80 is 128 of 255, so the black background is about half transparent.
        gradientDrawable.alpha = 0x80
        loadingClose.setBackground(gradientDrawable)
        addContentView(loadingClose, layoutParamsClose)

        val loadingAnimation = TextView(this)
        loadingAnimation.setSingleLine()
        loadingAnimation.setText("VIP可跳过广告")
        loadingAnimation.setTextColor(Color.rgb(0xff, 0xff, 0xff))
        loadingAnimation.setTextSize(12f)
        loadingAnimation.gravity = Gravity.CENTER;

        val layoutParamsAni = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParamsAni.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            statusHeight+10+30,
            resources.displayMetrics
        ).toInt()
        // The 100 dp wide label starts 109 dp from the right edge and sits 30 dp below the pill's
        // top margin.
        layoutParamsAni.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            screenWidth-109,
            resources.displayMetrics
        ).toInt()
        layoutParamsAni.gravity = Gravity.LEFT;
        layoutParamsAni.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            100f,
            resources.displayMetrics
        ).toInt();
        layoutParamsAni.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            20f,
            resources.displayMetrics
        ).toInt();
        addContentView(loadingAnimation, layoutParamsAni)

        // Taps before min_remain reaches zero are ignored.
        loadingClose.setOnClickListener({ v ->
            if(min_remain == 0){
                finish()
            }
        })

        // ads_index and ads_loops must already be stored: toInt needs an integer string and
        // JSONArray needs valid JSON text.
        val ads_index = getLocalKV(this,"ads_index").toInt()
        val ads_loops = getLocalKV(this,"ads_loops")
        val adJsonArr = JSONArray(ads_loops)
        var start_ad_id = ""
        if (adJsonArr.length() > 0){
            // walk the ad list once, starting at the stored index, until a cached image is found
            var startIdx = ads_index%adJsonArr.length()
            // With 3 ads and ads_index 7, startIdx is 1 and endIdx is 3, so positions 1, 2 and 0
            // are checked once each. A match at startIdx 3 stores 4, and the next launch starts at
            // 4 % 3 = 1.
            val endIdx = startIdx + adJsonArr.length() - 1
            while(true){
                val cont = adJsonArr.get(startIdx % adJsonArr.length()).toString()
                val eachAd = JSONObject(cont)
                // Each ad's image is looked up as cacheDir/sub/ads_<id>. An entry without "id" or
                // "action" makes JSONObject.get throw.
                val adsPath = this.getCacheDir().toString() + File.separator + "sub" + File.separator + "ads_" + eachAd.get("id")
                val exists = File(adsPath).exists()
                if(exists){
                    start_ad_id = eachAd.get("id").toString()
                    action = eachAd.get("action").toString()
                    // The next search starts after the matched entry. Nothing is stored when no
                    // cached image exists.
                    setLocalKV(this,"ads_index",(startIdx+1).toString())
                    break
                }
                if(startIdx == endIdx){
                    break
                }
                startIdx = startIdx + 1
            }
        }

        // ads_mode "1" switches auto_close, remain and min_remain to the reload_ keys.
        auto_close = getLocalKV(this,"ads_auto_close").toInt()
        val ads_mode = getLocalKV(this,"ads_mode")
        Log.e("TAG","ads_mode : "+ads_mode)
        if(ads_mode == "1"){
            auto_close = getLocalKV(this,"reload_auto_close").toInt()
        }

        if(start_ad_id != ""){
            remain = getLocalKV(this,"ads_remain").toInt();
            min_remain = getLocalKV(this,"min_remain").toInt();
            if(ads_mode == "1"){
                remain = getLocalKV(this,"reload_remain").toInt();
                min_remain = getLocalKV(this,"reload_min_remain").toInt();
            }

            loadingClose.setText("倒计时${min_remain}秒")
            // For a VIP, the pill can be tapped at once. The timer still runs min_remain ticks
            // before closing; for example, min_remain 4 closes on the fifth tick.
            if (CommUrlApi.isVip(this)){
                remain = min_remain
                min_remain = 0
                loadingClose.setText("跳过广告")
            }

            // A delay of 0 makes the first tick fire immediately, so the label and pill visibility
            // are set right away.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    mHandler.sendEmptyMessage(1003)
                }
            }, 0, 1000)

            val adsPath = this.getCacheDir().toString() + File.separator + "sub" + File.separator + "ads_" + start_ad_id
            if (File(adsPath).exists()){
                try{
                    val uri = Uri.fromFile(File(adsPath))
                    loadingImg.setImageURI(uri)
                }catch(e:Exception){
                    e.printStackTrace()
                    // Deleting an image that failed to load makes later searches skip this ad; the
                    // tap handler below is still attached.
                    File(adsPath).delete()
                }

                loadingImg.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        val intent = Intent();
                        // Any tap on the image opens the stored action; the countdown keeps
                        // running underneath.
                        intent.setAction("android.intent.action.VIEW");
                        // action comes from the chosen ad's JSON entry and is opened with a VIEW
                        // intent; one that no app handles opens nothing.
                        val content_url = Uri.parse(action);
                        Log.e("TAG", action);
                        intent.setData(content_url);
                        try {
                            startActivity(intent);
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                        }
                    }
                })
            }
        } else {
            // No cached ad to show: nothing would count down or close the screen.
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the ticks so no messages arrive after the activity is gone.
        timer.cancel()
    }

    /**
     * Left empty so the back action does not close the ad.
     */
    override fun onBackPressed() {

    }

    /**
     * Returns true for the back key to consume it; other keys return false without reaching the
     * base handler.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return keyCode == KeyEvent.KEYCODE_BACK
    }
}
