/*
 * Empty callback; LineSwitchListener passes it as the alert's cancel action.
 */
package com.network.xf850906891.ui

internal object CancelNoopCallback : () -> Unit {
    override fun invoke() {

    }
}
