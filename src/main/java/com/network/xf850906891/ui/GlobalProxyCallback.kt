/*
 * Global-mode choice of the proxy-mode alert: relabels the mode view in white, stores the new
 * routing value and warns that the change needs a reconnect.
 */
package com.network.xf850906891.ui

import android.graphics.Color
import android.widget.Toast
import com.network.xf850906891.util.AngConfigManager
import org.jetbrains.anko.textColor

internal class GlobalProxyCallback(val listener: ProxyModeClickListener) : () -> Unit {
    override fun invoke() {
        listener.mainActivity.proxyMode.text = "全局代理"

        listener.mainActivity.proxyMode.textColor = Color.parseColor("#FFFFFF")
        // Writes "0" under the key given to ProxyModeClickListener; SmartProxyCallback writes "3"
        // under that same key.
        AngConfigManager.app.defaultDPreference.setPrefString(
            listener.prefRoutingMode,
            "0"
        )
        Toast.makeText(
            listener.mainActivity,
            "代理模式切换需重新连接",
            Toast.LENGTH_SHORT
        ).show()
    }


}
