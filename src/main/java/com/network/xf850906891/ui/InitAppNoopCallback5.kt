/*
 * Empty callback; invoking it performs no work of any kind.
 */
package com.network.xf850906891.ui

internal object InitAppNoopCallback5 : () -> Unit {
    override fun invoke() {

    }
}
