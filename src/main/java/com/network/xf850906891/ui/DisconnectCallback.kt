/*
 * Line-switch confirm action: calls toggle() on the listener's main activity.
 */
package com.network.xf850906891.ui

internal class DisconnectCallback(val listener: LineSwitchListener) : () -> Unit {
    override fun invoke() {

        listener.mainActivity.toggle()
    }
}
