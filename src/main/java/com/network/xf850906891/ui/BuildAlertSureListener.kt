/*
 * Confirm-button click handler: reads the frame from the ref at click time, hides it, then invokes
 * the confirm callback.
 */
package com.network.xf850906891.ui

import android.view.View
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref

internal class BuildAlertSureListener(
    val loadingNodeBg: Ref.ObjectRef<FrameLayout>,
    val sureCallback: () -> Unit
) : View.OnClickListener {
    override fun onClick(it: View) {
        loadingNodeBg.element.visibility = View.GONE
        sureCallback()
    }

}
