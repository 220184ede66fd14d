/*
 * Logs each touch, then hands the event to the gesture detector held in the ref. The detector is
 * read at touch time, and its result is returned as whether the touch was consumed.
 */
package com.network.xf850906891.ui

import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.jvm.internal.Ref

class LayoutTouchListener(val gestureDetector: Ref.ObjectRef<GestureDetector>) :
    View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {

        Log.d("main_content:", "onTouch")
        return gestureDetector.element.onTouchEvent(event)
    }

}
