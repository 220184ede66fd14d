/*
 * Cancel-button click handler: hides the frame held in the shared ref, then runs the caller's
 * cancel callback.
 */
package com.network.xf850906891.ui

import android.view.View
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref

internal class BuildAlertCancelListener(
    val loadingNodeBg: Ref.ObjectRef<FrameLayout>,
    val cancelCallback: () -> Unit
) : View.OnClickListener {
    override fun onClick(it: View) {
        loadingNodeBg.element.visibility = View.GONE
        cancelCallback()
    }
}
