package com.network.xf850906891.ui

import android.content.Context

object StatusBarUtil {
    /**
     * Height of the status bar in pixels, from the platform dimen; 0 where the platform has none.
     */
    fun getStatusBarHeight(context: Context): Int {
        return getPlatformDimen(context, "status_bar_height")
    }

    fun getNavigationBarHeight(context: Context): Int {
        return getPlatformDimen(context, "navigation_bar_height")
    }

    private fun getPlatformDimen(context: Context, name: String): Int {
        val id = context.resources.getIdentifier(name, "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }
}
