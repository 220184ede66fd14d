/*
 * Opens an alert offering the two proxy modes; either callback updates the mode label and stores
 * its value under the key passed here.
 */
package com.network.xf850906891.ui

import android.view.View

internal class ProxyModeClickListener(val mainActivity: MainActivity, val prefRoutingMode: String) :
    View.OnClickListener {
    override fun onClick(it: View?) {

        mainActivity.build_alert(
            "使用智能加速模式时，对大陆常用的APP和网站不进行加速，如需对所有的流量进行加速，请使用全局加速",
            "智能代理",
            "全局代理",
            SmartProxyCallback(this),
            GlobalProxyCallback(this)
        )
    }

}
