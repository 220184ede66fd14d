/*
 * Hides whatever frame the ref holds at each click, then runs sureCallback, matching the alert
 * confirm listener's order.
 */
package com.network.xf850906891.ui

import android.view.View
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref

internal class BuildSureListener(
    val loadingNodeBg: Ref.ObjectRef<FrameLayout>,
    val sureCallback: () -> Unit
) : View.OnClickListener {
    override fun onClick(it: View) {
        loadingNodeBg.element.visibility = View.GONE
        sureCallback()
    }

}
