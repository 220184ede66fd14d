/*
 * Runs the main screen. It wires the proxy mode, line and connect views to their listeners, shows
 * the saved routing mode, stamps the install day once, and starts the throttled update and myinfo
 * requests of CommUrlApi. On each resume it shows the stored notice through build_alert, but only
 * while isNeedShowNotice is set. The running flag is flipped by toggle and read through isRunning.
 * build_alert lays a full-screen overlay over the content view and shares it through alertBg with
 * the listeners that close it.
 */
package com.network.xf850906891.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.network.xf850906891.AngApplication
import com.network.xf850906891.R
import com.network.xf850906891.isNeedShowNotice
import com.network.xf850906891.util.AngConfigManager
import org.jetbrains.anko.textColor
import kotlin.jvm.internal.Ref

class MainActivity : BaseActivity() {
    /**
     * This is not private because tests read its label. It is only valid after onCreate has run
     * findViewById, and a lateinit read before that throws.
     */
    lateinit var proxyMode: TextView

    private lateinit var connect: TextView

    // The proxy core is not part of this app, so the connection is this screen's own state.
    private var running = false

    // The overlay of the alert on show; a new alert replaces it.
    private val alertBg = Ref.ObjectRef<FrameLayout>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        proxyMode = findViewById(R.id.proxyMode)
        connect = findViewById(R.id.connect)
        // The listener gets the preference key the chosen mode is saved under. The check below
        // reads the same key, so the two must match.
        proxyMode.setOnClickListener(ProxyModeClickListener(this, "pref_routing_mode"))
        findViewById<View>(R.id.line).setOnClickListener(LineSwitchListener(this))
        connect.setOnClickListener { toggle() }

        // The saved mode, labelled and coloured as SmartProxyCallback and GlobalProxyCallback do.
        if (AngConfigManager.app.defaultDPreference.getPrefString("pref_routing_mode", "") == "3") {
            proxyMode.text = "智能代理"
            proxyMode.textColor = Color.parseColor("#00B38A")
        } else {
            proxyMode.text = "全局代理"
            proxyMode.textColor = Color.parseColor("#FFFFFF")
        }

        // NoticeTask sends the install day as f=.
        val notice = AngApplication.NoticeTask()
        // Only a start with no stored day writes today's date; later starts leave it unchanged.
        if (notice.getInstallTime(this) == "") {
            notice.setInstallTime(this, notice.getToday())
        }
        // Each call returns null within 300 s of its last run and otherwise runs on a background
        // thread. The returned Future is dropped, so the screen never waits for the network.
        CommUrlApi.getUpdateInterval(this)
        CommUrlApi.getMyInfoInterval(this)
    }

    override fun onResume() {
        super.onResume()
        val message = CommUrlApi.getLocalKV(this, "notice_message")
        if (isNeedShowNotice && message != "") {
            // The flag is cleared before the alert is built, so a later resume does not show the
            // notice again, even if it was left without a tap.
            isNeedShowNotice = false
            // The cancel side does nothing beyond closing. The sure side opens notice_action, if
            // one is stored, in whatever app handles that URI.
            build_alert(message, "关闭", "查看", CancelNoopCallback) {
                val action = CommUrlApi.getLocalKV(this, "notice_action")
                if (action != "") {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(action)))
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    fun isRunning(): Boolean {
        return running
    }

    fun toggle() {
        running = !running
        // The label shows the action the next tap takes: 断开 while running and 连接 while stopped.
        connect.text = if (running) "断开" else "连接"
    }

    fun build_alert(
        content: String,
        cancelText: String,
        sureText: String,
        cancelCallback: () -> Unit,
        sureCallback: () -> Unit
    ) {
        // Detaches the previous overlay from its parent first, so alerts never stack. On the first
        // call the element is null and nothing is removed.
        alertBg.element?.let { (it.parent as ViewGroup).removeView(it) }
        val bg = FrameLayout(this)
        bg.setBackgroundColor(Color.parseColor("#99000000"))
        // Holds the touches, so the screen below takes none while the alert shows.
        bg.isClickable = true
        alertBg.element = bg

        val box = LinearLayout(this)
        box.orientation = LinearLayout.VERTICAL
        box.setBackgroundColor(Color.parseColor("#333333"))
        // Converts 16 dp to pixels for the current density, for example 32 px at density 2. The
        // value serves as both the inner padding and the side margins.
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
        box.setPadding(padding, padding, padding, padding)

        val text = TextView(this)
        text.text = content
        text.setTextColor(Color.parseColor("#FFFFFF"))
        box.addView(text)

        val buttons = LinearLayout(this)
        buttons.gravity = Gravity.END
        val cancel = Button(this)
        cancel.text = cancelText
        // The listeners get the shared ref instead of bg. AdapterTest shows that each listener
        // hides that overlay before running its callback.
        cancel.setOnClickListener(BuildAlertCancelListener(alertBg, cancelCallback))
        buttons.addView(cancel)
        val sure = Button(this)
        sure.text = sureText
        sure.setOnClickListener(BuildAlertSureListener(alertBg, sureCallback))
        buttons.addView(sure)
        box.addView(buttons)

        val boxParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        boxParams.gravity = Gravity.CENTER
        boxParams.leftMargin = padding
        boxParams.rightMargin = padding
        bg.addView(box, boxParams)
        // addContentView layers the overlay above the existing layout instead of replacing it, so
        // the screen below is unchanged when the alert goes.
        addContentView(bg, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }
}
