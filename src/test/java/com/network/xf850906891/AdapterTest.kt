/*
 * Checks the ui adapters and listeners under Robolectric: the list edits and selected mark of
 * LineAdapter, the row shapes of ListAdapter, the labels and buy drawables of VipAdapter, and the
 * alert and touch listeners. kv writes the same local store the adapters read, so each assertion
 * after a kv call shows how an adapter reacts to stored state. Drawables are identified by the
 * resource id Robolectric records when they were created.
 */
package com.network.xf850906891

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.network.xf850906891.ui.BuildAlertCancelListener
import com.network.xf850906891.ui.BuildAlertSureListener
import com.network.xf850906891.ui.BuildSureListener
import com.network.xf850906891.ui.LayoutTouchListener
import com.network.xf850906891.ui.LineAdapter
import com.network.xf850906891.ui.LineItem
import com.network.xf850906891.ui.ListAdapter
import com.network.xf850906891.ui.ListItem
import com.network.xf850906891.ui.VipAdapter
import com.network.xf850906891.ui.VipItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.jvm.internal.Ref

@RunWith(RobolectricTestRunner::class)
class AdapterTest {
    private val parent = ListView(app())

    /**
     * An ImageView carries its picture as drawable and other views carry it as background. The
     * shadow reports the resource id that either was created from.
     */
    private fun resId(view: View) = shadowOf(if (view is ImageView) view.drawable else view.background).createdFromResId

    /**
     * cid and region default to -1, which is the value LineActivity gives a line without cid.
     */
    private fun line(id: Int, cid: Int = -1, region: Int = -1) = LineItem().apply { this.id = id; this.cid = cid; this.region = region }

    @Test
    fun lineAdapterReplacesOrInsertsDeletesByRegionAndMarksTheStoredArea() {
        val adapter = LineAdapter(app())
        adapter.setList(arrayListOf(line(999), line(1, region = 2)))
        adapter.addData(1, line(3, cid = 7))
        adapter.addData(2, line(4, region = 2))
        adapter.addData(line(5, region = 2))
        adapter.delData(2)
        assertEquals(listOf(999, 3), (0 until adapter.count).map { (adapter.getItem(it) as LineItem).id })

        fun marked() = (0 until adapter.count).map { resId((adapter.getView(it, null, parent) as FrameLayout).getChildAt(0)) }
        // With no area_id stored, and with area_id 0, which matches no line, the first row carries
        // the selected mark.
        val default = listOf(R.drawable.line_selected, R.drawable.line_default)
        assertEquals(default, marked())
        kv("area_id", "0")
        assertEquals(default, marked())
        kv("area_id", "3")
        assertEquals(listOf(R.drawable.line_default, R.drawable.line_selected), marked())
        // c7 is no drawable: the c0 flag stands in.
        assertEquals(R.drawable.c0, resId((adapter.getView(1, null, parent) as FrameLayout).getChildAt(1)))
    }

    @Test
    fun listAdapterRoundsTheEndsAndDrawsArrowsAndSeparatorsWhereDue() {
        val adapter = ListAdapter(app())
        // There are three rows: the first and last have an action and the middle one has none.
        adapter.setList(arrayListOf(ListItem().apply { action = "open" }, ListItem(), ListItem().apply { action = "open" }))
        val rows = (0..2).map { adapter.getView(it, null, parent) as FrameLayout }
        val top = (rows[0].background as GradientDrawable).cornerRadii!!
        val bottom = (rows[2].background as GradientDrawable).cornerRadii!!
        // cornerRadii holds x/y pairs clockwise from the top-left corner, so index 0 is top-left
        // and index 4 is bottom-right. The first row rounds only its top and the last row only its
        // bottom.
        assertTrue(top[0] > 0 && top[4] == 0f && bottom[0] == 0f && bottom[4] > 0)
        // A middle row gets a plain colour instead of a rounded shape.
        assertTrue(rows[1].background is ColorDrawable)
        // icon, name, then the separator under all rows but the last, then the arrow of a row with an action
        assertEquals(listOf(4, 3, 3), rows.map { it.childCount })
        assertEquals(R.drawable.arrow_close, resId(rows[2].getChildAt(2)))
        assertEquals(R.drawable.menu_default, resId(rows[1].getChildAt(0)))
    }

    @Test
    fun vipAdapterLabelsByUserLevelAndStylesPromotions() {
        val adapter = VipAdapter(app())
        // Cards 0 and 1 are plain, at level 1 and level 2. Cards 2 to 4 are promotions, and the
        // last of them is not on sale.
        adapter.setList(arrayListOf(
            VipItem().apply { level = 1 },
            VipItem().apply { level = 2; typeindex = 1 },
            VipItem().apply { level = 1; isprom = 1; insale = 1 },
            VipItem().apply { level = 2; isprom = 1; insale = 1; typeindex = 1 },
            VipItem().apply { level = 1; isprom = 1 }))
        fun card(i: Int) = (adapter.getView(i, null, parent) as FrameLayout).getChildAt(0) as FrameLayout
        fun labels() = (0..1).map { (card(it).getChildAt(2) as TextView).text.toString() }
        assertEquals(listOf("开通", "开通"), labels())
        kv("user_level", "1")
        // With user_level 1, the level-1 card offers renewal and the level-2 card an upgrade. With
        // user_level 2, the lower card offers opening again and the equal card renewal.
        assertEquals(listOf("续费", "升级"), labels())
        kv("user_level", "2")
        assertEquals(listOf("开通", "续费"), labels())
        // Plain cards keep buy_default whatever the stored level. Promotions on sale take buy_vip
        // for the level-1 card and buy_svip for the level-2 card, and the one not on sale takes
        // buy_disabled.
        assertEquals(listOf(R.drawable.buy_default, R.drawable.buy_default, R.drawable.buy_vip, R.drawable.buy_svip, R.drawable.buy_disabled),
            (0..4).map { resId(card(it)) })
    }

    @Test
    fun alertListenersHideTheOverlayBeforeTheirCallback() {
        val overlay = Ref.ObjectRef<FrameLayout>().apply { element = FrameLayout(app()) }
        val seen = mutableListOf<Int>()
        // The callback records the overlay's visibility at the moment it runs, which shows that
        // the hide comes first.
        val callback = { seen.add(overlay.element.visibility); Unit }
        for (listener in listOf(BuildAlertSureListener(overlay, callback), BuildAlertCancelListener(overlay, callback), BuildSureListener(overlay, callback))) {
            // Visibility is reset before each listener, so each GONE seen comes from that listener
            // alone.
            overlay.element.visibility = View.VISIBLE
            listener.onClick(overlay.element)
        }
        assertEquals(listOf(View.GONE, View.GONE, View.GONE), seen)
    }

    @Test
    fun layoutTouchListenerHandsTheTouchToItsDetector() {
        val downs = mutableListOf<MotionEvent>()
        val detector = Ref.ObjectRef<GestureDetector>().apply {
            element = GestureDetector(app(), object : GestureDetector.SimpleOnGestureListener() {
                override fun onDown(e: MotionEvent): Boolean = downs.add(e)
            })
        }
        val now = SystemClock.uptimeMillis()
        // onTouch must pass the event to the detector held in the ref and return true, and a null
        // view is accepted.
        assertTrue(LayoutTouchListener(detector).onTouch(null, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0)))
        assertEquals(1, downs.size)
    }
}
