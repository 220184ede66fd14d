/*
 * Progress callback that ignores the integer it is given.
 */
package com.network.xf850906891.ui

internal object ImgDownProgressCallback : (Int) -> Unit {
    override fun invoke(progress: Int) {}
}
