// Stand-in for the few members of org.jetbrains.anko that the app calls; no registry here serves Anko.
package org.jetbrains.anko

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: 0
    set(value) = setBackgroundColor(value)

/** The same colour with its alpha byte replaced by [alpha]. */
fun Int.withAlpha(alpha: Int): Int = (this and 0x00FFFFFF) or (alpha shl 24)

private val background: ExecutorService = Executors.newCachedThreadPool { task ->
    Thread(task).apply { isDaemon = true }
}

/** Runs [task] on a background thread. */
fun <T> T.doAsync(task: T.() -> Unit): Future<Unit> = background.submit<Unit> { task() }
