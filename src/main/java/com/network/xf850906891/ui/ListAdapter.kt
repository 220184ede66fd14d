/*
 * Turns a list of ListItem into menu rows built in code. Each row is a FrameLayout with a 24 dp
 * icon, the name, a separator and, when action is non-empty, a half-transparent arrow. setList
 * must run first, because every other member reads mList. Position and mList.size decide each
 * row's background and whether it gets a separator. Together the rows form one card whose outer
 * corners are rounded, so rows must be rebuilt after addData changes the size.
 */
package com.network.xf850906891.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.network.xf850906891.R

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.withAlpha

class ListAdapter(val context: Context) : BaseAdapter() {

    /**
     * Holds the caller's list itself. Reading it before setList throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mList: ArrayList<ListItem>

    fun setList(list : ArrayList<ListItem>) {
        mList = list
    }

    /**
     * Inserts at index and shifts later rows. The index must lie in 0..size, or add throws
     * IndexOutOfBoundsException.
     */
    fun addData(index: Int, item: ListItem) {
        mList.add(index,item)
    }

    override fun getCount(): Int {
        return mList.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item : ListItem = getItem(position) as ListItem

        val ssWidth = context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density

        val fl = FrameLayout(context)

        // Rounded top corners for the first row, rounded bottom corners for the last row
        val shape = GradientDrawable()
        // cornerRadii holds x,y radius pairs clockwise from top-left, so the first four values
        // round the two top corners. Each radius is 16 dp truncated to whole px plus 2 px, which
        // is 50 px at density 3.
        shape.cornerRadii = floatArrayOf(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,16f,context.resources.displayMetrics).toInt().toFloat()+2,TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,16f,context.resources.displayMetrics).toInt().toFloat()+2,TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,16f,context.resources.displayMetrics).toInt().toFloat()+2,TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,16f,context.resources.displayMetrics).toInt().toFloat()+2,0F,0F,0F,0F)
        shape.setColor(0xFFFFFF.withAlpha(25))

        val shape2 = GradientDrawable()
        // Uses the same radius in the last four values only, so just the bottom-right and
        // bottom-left corners are rounded.
        shape2.cornerRadii = floatArrayOf(0F,0F,0F,0F,TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,16f,context.resources.displayMetrics).toInt().toFloat()+2,TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,16f,context.resources.displayMetrics).toInt().toFloat()+2,TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,16f,context.resources.displayMetrics).toInt().toFloat()+2,TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,16f,context.resources.displayMetrics).toInt().toFloat()+2)
        shape2.setColor(0xFFFFFF.withAlpha(25))

        // With a single row, position 0 is also the last one. This first branch wins, so only that
        // row's top corners are rounded.
        if (position == 0) {
            fl.background = shape
        }else if (position==mList.size-1) {
            fl.background = shape2
        }else {
            // Middle rows get the same 25/255 white, with no rounding.
            fl.backgroundColor = 0xFFFFFF.withAlpha(25)
        }

        val iv1 = ImageView(context)

        // Drawable names cannot contain dots, so an icon value such as a.b is looked up as a_b.
        // getIdentifier returns 0 when nothing matches, which selects menu_default.
        val identifier = context.resources.getIdentifier(item.icon.replace(".", "_"), "drawable", context.packageName)
        if (identifier > 0) {
            iv1.setImageResource(identifier)
        } else {
            iv1.setImageResource(R.drawable.menu_default)
        }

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

        // The icon is a 24 dp square placed 18 dp down, which centres it in the 60 dp row set by
        // the text height.
        params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,18f,context.resources.displayMetrics).toInt()
        params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,20f,context.resources.displayMetrics).toInt()
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,24f,context.resources.displayMetrics).toInt()
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,24f,context.resources.displayMetrics).toInt()

        fl.addView(iv1, params)

        params2.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,64f,context.resources.displayMetrics).toInt()
        // The text width is 0.88 of the screen width less 64 dp. On a 360 dp screen that is 316.8
        // - 64 = 252.8 dp.
        params2.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(ssWidth*0.88-40-24).toFloat(),context.resources.displayMetrics).toInt()
        params2.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,60f,context.resources.displayMetrics).toInt()

        tv.textSize = 16f

        fl.addView(tv, params2)

        val tv0 = TextView(context)
        tv0.setBackgroundColor(0xFFFFFF.withAlpha(38))
        val params0 = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params0.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,64f,context.resources.displayMetrics).toInt()
        // The separator starts under the text at 64 dp and occupies the row's last dp, from 59 to
        // 60.
        params0.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,59f,context.resources.displayMetrics).toInt()
        params0.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(ssWidth*0.88-40-24).toFloat(),context.resources.displayMetrics).toInt()
        params0.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1f,context.resources.displayMetrics).toInt()

        // No separator below the last row
        if (position != mList.size-1) {
            fl.addView(tv0, params0)
        }

        // Only rows with an action get the arrow. Its left edge sits 40 dp before 0.88 of the
        // screen width, which is 276.8 dp on a 360 dp screen. It is a 30 dp square placed 15 dp
        // down, so it is centred in the row.
        if (item.action != "") {
            val iv2 = ImageView(context)
            iv2.setImageResource(R.drawable.arrow_close)
            iv2.alpha = 0.5f

            val params3 = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            params3.topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                15f,
                context.resources.displayMetrics
            ).toInt()
            params3.leftMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (ssWidth * 0.88 - 40).toFloat(),
                context.resources.displayMetrics
            ).toInt()
            params3.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                30f,
                context.resources.displayMetrics
            ).toInt()
            params3.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                30f,
                context.resources.displayMetrics
            ).toInt()

            fl.addView(iv2, params3)
        }

        return fl
    }

    override fun getItem(position: Int): Any? {
        return mList[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids are positions, so they shift when addData inserts a row.
        return position.toLong()
    }
}
