/*
 * Smart-mode choice of the proxy-mode alert: sets the label text and a green color, stores the
 * routing value and warns that reconnecting is needed.
 */
package com.network.xf850906891.ui

import android.graphics.Color
import android.widget.Toast
import com.network.xf850906891.util.AngConfigManager
import org.jetbrains.anko.textColor

internal class SmartProxyCallback(val listener: ProxyModeClickListener) : () -> Unit {
    override fun invoke() {


        listener.mainActivity.proxyMode.text = "智能代理"

        listener.mainActivity.proxyMode.textColor = Color.parseColor("#00B38A")
        // Stores "3" under prefRoutingMode, the same key GlobalProxyCallback sets to "0", so the
        // last choice made wins.
        AngConfigManager.app.defaultDPreference.setPrefString(
            listener.prefRoutingMode,
            "3"
        )
        Toast.makeText(
            listener.mainActivity,
            "代理模式切换需重新连接",
            Toast.LENGTH_SHORT
        ).show()
    }


}
