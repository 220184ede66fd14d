/*
 * Turns a list of LineItem into rows for an AdapterView, each built in code as a FrameLayout
 * holding a selection marker, a flag icon, a faint separator and the line name. setList must be
 * called before any other member, because every one of them reads mList. The edit methods then
 * change that same list. On each getView call the stored area_id is read to decide which row's
 * marker shows line_selected. Every call builds a new row, and convertView is not reused.
 */
package com.network.xf850906891.ui

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.network.xf850906891.R

import org.jetbrains.anko.withAlpha

class LineAdapter(val context: Context) : BaseAdapter() {

    /**
     * Holds the caller's list itself, so edits made here and by the caller are shared. Reading it
     * before setList throws UninitializedPropertyAccessException.
     */
    private lateinit var mList: ArrayList<LineItem>

    var typeIndex = 0

    fun setList(list : ArrayList<LineItem>) {
        mList = list
    }

    fun addData(item : LineItem) {
        mList.add(item)
    }

    /**
     * Replaces the item when index already exists, otherwise inserts. With 3 items, index 2
     * overwrites the third and index 3 appends. An index above the size makes add throw
     * IndexOutOfBoundsException.
     */
    fun addData(index: Int, item: LineItem) {
        if (mList.size >= index + 1) {
            mList.set(index, item)
        } else {
            mList.add(index, item)
        }
    }

    fun deleteAll() {
        mList.clear()
    }

    /**
     * Removes every item whose region equals cid. It goes through the iterator's remove so the
     * list can shrink mid-loop without a ConcurrentModificationException.
     */
    fun delData(cid: Int) {
        var it: MutableIterator<LineItem> = mList.iterator()
        while (it.hasNext()) {
            val dto: LineItem = it.next()

            if (dto.region == cid) {
                it.remove()
            }
        }
    }

    override fun getCount(): Int {
        return mList.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item : LineItem = getItem(position) as LineItem

        // Screen width in dp, later passed back through applyDimension as dp. For example, 1080 px
        // at density 3 gives 360.
        val ssWidth = context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density

        val fl = FrameLayout(context)

        val iv1 = ImageView(context)

        var params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        val tv = TextView(context)
        tv.text = item.name
        tv.setSingleLine()
        tv.ellipsize = TextUtils.TruncateAt.END
        tv.setTextColor(Color.parseColor("#FFFFFF"))
        tv.gravity = Gravity.CENTER_VERTICAL

        val params2 = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // Flag icon "c<cid>" if the drawable exists, otherwise the default one
        if (item.cid>0) {
            val name = "c"+item.cid
            val id = context.resources.getIdentifier(name, "drawable", context.packageName)
            if (id>0) {
                iv1.setImageResource(id)
            }else {
                iv1.setImageResource(R.drawable.c0)
            }
        }else {
            iv1.setImageResource(R.drawable.c0)
        }

        // The flag is a 32 dp square, 24 dp from the left and 16 dp down, which centres it in the
        // 64 dp row.
        params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,16f,context.resources.displayMetrics).toInt()
        params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,24f,context.resources.displayMetrics).toInt()
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,32f,context.resources.displayMetrics).toInt()
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,32f,context.resources.displayMetrics).toInt()

        // The text starts at 72 dp, is half the screen wide and 64 dp tall. It has no top margin,
        // so its height sets the wrapping FrameLayout's row height.
        params2.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,72f,context.resources.displayMetrics).toInt()
        params2.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(ssWidth*0.5).toFloat(),context.resources.displayMetrics).toInt()
        params2.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,64f,context.resources.displayMetrics).toInt()

        tv.textSize = 16f

        val marker = TextView(context)
        marker.gravity = Gravity.CENTER

        val params3 = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        params3.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,22f,context.resources.displayMetrics).toInt()
        // The marker's left edge sits 44 dp before the screen edge. On a 360 dp screen it spans
        // 316 to 336 dp, leaving 24 dp on the right.
        params3.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(ssWidth-44).toFloat(),context.resources.displayMetrics).toInt()
        params3.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,20f,context.resources.displayMetrics).toInt()
        params3.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,20f,context.resources.displayMetrics).toInt()

        marker.setBackgroundResource(R.drawable.line_default)

        // 999 is the default line when no valid area is stored
        val area_id = CommUrlApi.getLocalKV(context,"area_id")
        // For example, a stored "5" marks only the row with id 5. A stored "0", "-3" or "999"
        // marks the row with id 999, and that row is also marked when nothing is stored.
        if (area_id!="") {
            if ((area_id.toInt()<=0 || area_id.toInt()==999) && item.id==999) {
                marker.setBackgroundResource(R.drawable.line_selected)
            }else {
                 if (item.id == area_id.toInt()) {
                     marker.setBackgroundResource(R.drawable.line_selected)
                 }
            }
        }else {
            if (item.id == 999) {
                marker.setBackgroundResource(R.drawable.line_selected)
            }
        }
        Log.d("area_id:",area_id);

        fl.addView(marker, params3)

        fl.addView(iv1, params)

        val tv0 = TextView(context)
        // withAlpha swaps the 0x80 alpha byte for 50, giving white at 50/255 opacity.
        tv0.setBackgroundColor(0x80FFFFFF.toInt().withAlpha(50))
        val params0 = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params0.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,24f,context.resources.displayMetrics).toInt()
        // The separator is inset 24 dp on both sides and lies on the row's last dp, from 63 to 64.
        // Its 0.5 dp height becomes 1 px at density 3 after toInt truncation.
        params0.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,64f-1,context.resources.displayMetrics).toInt()
        params0.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,ssWidth-48,context.resources.displayMetrics).toInt()
        params0.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,0.5f,context.resources.displayMetrics).toInt()
        fl.addView(tv0, params0)

        fl.addView(tv, params2)

        return fl
    }

    override fun getItem(position: Int): Any? {
        return mList[position]
    }

    /**
     * Ids are positions, so they shift whenever items are inserted or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
