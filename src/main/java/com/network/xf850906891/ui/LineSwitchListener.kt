/*
 * Line-switch button handler: while isRunning() is true it asks the user to disconnect first;
 * otherwise it opens LineActivity.
 */
package com.network.xf850906891.ui

import android.content.Intent
import android.view.View

internal class LineSwitchListener(val mainActivity: MainActivity) : View.OnClickListener {
    override fun onClick(it: View?) {
        if (mainActivity.isRunning()) {
            // Confirming runs DisconnectCallback and cancel does nothing, so LineActivity is never
            // started from this branch.
            mainActivity.build_alert(
                "切换线路需要先断开链接",
                "取消",
                "立即断开",
                CancelNoopCallback,
                DisconnectCallback(this)
            )
        } else {
            val intent = Intent(
                mainActivity,
                LineActivity::class.java
            )
            mainActivity.startActivity(intent)
        }
    }

}
