/*
 * Builds each row of a list of VIP plans as a tree of views placed by hand, with no XML layout.
 * VipAdapter keeps a caller-supplied ArrayList<VipItem>, and setList must assign it before any
 * other call. addData, delData and deleteAll edit that same list, and none of them notifies the
 * list view, so the caller must trigger a refresh. For each position, getView builds a new outer
 * FrameLayout holding one 345×130 dp card whose labels sit at fixed dp offsets. It picks the
 * button text from the stored user level, and colours and backgrounds from the item's typeindex,
 * isprom and insale flags.
 */
package com.network.xf850906891.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.TextView

import com.network.xf850906891.R

import org.jetbrains.anko.withAlpha

class VipAdapter(val context: Context) : BaseAdapter() {

    /**
     * Only setList assigns this, and every other member reads it, so touching it before setList
     * throws UninitializedPropertyAccessException.
     */
    lateinit var mList: ArrayList<VipItem>

    /**
     * Keeps the reference rather than a copy, so the adapter's later edits also change the
     * caller's list.
     */
    fun setList(list: ArrayList<VipItem>) {
        mList = list
    }

    /**
     * Replaces when the index already exists and inserts otherwise. With 3 items, index 2
     * overwrites the third and index 3 appends; an index past the size, such as 5, makes
     * ArrayList.add throw IndexOutOfBoundsException.
     */
    fun addData(index: Int, item: VipItem) {
        if (mList.size >= index + 1) {
            mList.set(index, item)
            Log.d("VIP", "${mList.size} update ${index}")
        } else {
            mList.add(index, item)
            Log.d("VIP", "${mList.size} add ${index}")
        }
    }

    fun deleteAll() {
        mList.clear()
    }

    /**
     * Any index outside 0 until size throws IndexOutOfBoundsException.
     */
    fun delData(index: Int) {
        mList.removeAt(index)
    }

    override fun getCount(): Int {
        return mList.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position) as VipItem
        // Screen size in dp. The width sizes the outer row, and the height scales the button text
        // and its corner radius.
        val displayWidth = context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density
        val displayHeight = context.resources.displayMetrics.heightPixels / context.resources.displayMetrics.density

        // 首先是 FrameLayout 占用空闲的父容器宽度
        val ffm = FrameLayout(context)
        val lpmm = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Converting the dp width back to pixels gives about the full screen width: 1080 px at
        // density 3 is 360 dp, which returns to 1080 px.
        lpmm.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, displayWidth.toFloat(), context.resources.displayMetrics).toInt()
        // 148 dp is the card's 18 dp top margin plus its 130 dp height, so the card fills the row
        // exactly.
        lpmm.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (18 + 130).toFloat(), context.resources.displayMetrics).toInt()

        // 然后是内层布局
        val lm = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lm.gravity = Gravity.CENTER_HORIZONTAL
        lm.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18.toFloat(), context.resources.displayMetrics).toInt()
        lm.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 345.toFloat(), context.resources.displayMetrics).toInt()
        lm.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130.toFloat(), context.resources.displayMetrics).toInt()

        val bgDb = GradientDrawable()

        val flay = FrameLayout(context)

        // 开始第一行
        var label = TextView(context)
        label.text = item.name
        label.setGravity(Gravity.CENTER)
        label.setTextSize(17f)
        label.setTextColor(Color.parseColor("#000000"))

        var lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The name box starts 115 dp from the left and 50 dp down, to the right of the cycle text
        // at the card's left edge.
        lp.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.toFloat(), context.resources.displayMetrics).toInt()
        lp.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 115.toFloat(), context.resources.displayMetrics).toInt()

        // Here and for the other labels, 2 px is taken off after conversion, so each box is
        // slightly narrower than its dp value.
        lp.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120.toFloat(), context.resources.displayMetrics).toInt() - 2
        lp.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.toFloat(), context.resources.displayMetrics).toInt()

        flay.addView(label, lp)

        // 开始第二行
        var tv = TextView(context)
        tv.text = "¥${item.sale_price}"
        tv.setGravity(Gravity.CENTER)
        tv.setTextSize(14f)

        lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70.toFloat(), context.resources.displayMetrics).toInt()
        lp.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.toFloat(), context.resources.displayMetrics).toInt()

        lp.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110.toFloat(), context.resources.displayMetrics).toInt() - 2
        lp.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.toFloat(), context.resources.displayMetrics).toInt()

        flay.addView(tv, lp)

        // 用户当前等级，未设置时为 0
        val localKV = CommUrlApi.getLocalKV(context, "user_level")
        // An empty stored value, or one below 1, counts as level 0, which leaves the button on its
        // default text.
        val userLevel = if (localKV != "" && localKV.toInt() >= 1) localKV.toInt() else 0

        // 开通 续费 升级
        var buyButton = TextView(context)
        buyButton.text = "开通"
        Log.e("TAG", "VIP:$localKV, l:${item.level}")
        // Members (level 1 and up) change the label. The same level renews, a higher item level
        // upgrades, and a lower one keeps "开通".
        if (userLevel >= 1) {
            if (userLevel == item.level) {
                buyButton.text = "续费"
            } else if (userLevel < item.level) {
                buyButton.text = "升级"
            }
        }
        buyButton.setGravity(Gravity.CENTER)
        // The size in sp follows screen height: 640 dp of height gives 11.52 sp.
        buyButton.setTextSize((displayHeight * 0.018).toFloat())
        buyButton.setTextColor(Color.parseColor("#FFFFFF"))
        lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The button starts 260 dp from the card's left edge, so its 64 dp width ends at 324 dp
        // inside the 345 dp card.
        lp.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 260.toFloat(), context.resources.displayMetrics).toInt()
        lp.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.toFloat(), context.resources.displayMetrics).toInt()
        lp.gravity = Gravity.LEFT

        lp.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64.toFloat(), context.resources.displayMetrics).toInt() - 2
        lp.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32.toFloat(), context.resources.displayMetrics).toInt()

        val db = GradientDrawable()
        // typeindex 0 paints the button and price orange and every other value purple; the
        // promotion branch below can repaint both.
        if (item.typeindex == 0) {
            db.setColor(Color.parseColor("#FF720B"))
            tv.setTextColor(Color.parseColor("#FF720B"))

        } else {
            db.setColor(Color.parseColor("#CE0BFF"))
            tv.setTextColor(Color.parseColor("#CE0BFF"))

        }

        // The radius in px comes from screen height: at 640 dp and density 3, 15.36 dp becomes
        // 46.08 px, truncated to 46, plus 2 gives 48 px, half of the 32 dp button's 96 px height.
        db.setCornerRadius(
                ((TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (displayHeight * 0.024).toFloat(), context.resources.displayMetrics)).toInt() + 2).toFloat()
        )
        buyButton.background = db

        flay.addView(buyButton, lp)

        // 开始第三行
        var oldPrice = TextView(context)
        oldPrice.text = "原价¥${item.old_price}"
        oldPrice.setGravity(Gravity.RIGHT or Gravity.CENTER_VERTICAL)
        oldPrice.setTextSize(13f)
        oldPrice.setTextColor(Color.parseColor("#6B3A00"))
        lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75.toFloat(), context.resources.displayMetrics).toInt()
        lp.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 114.toFloat(), context.resources.displayMetrics).toInt()

        lp.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.toFloat(), context.resources.displayMetrics).toInt() - 2
        lp.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.toFloat(), context.resources.displayMetrics).toInt()
        // Adds strike-through to the paint's flags.
        oldPrice.paint.flags = oldPrice.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG

        flay.addView(oldPrice, lp)

        var saving = TextView(context)
        // Both prices are Int, so the saving is in whole units: an old price of 30 and a sale
        // price of 20 shows 10, and a sale price above the old one shows a negative number.
        saving.text = "立省¥" + (item.old_price - item.sale_price).toString()
        saving.setGravity(Gravity.CENTER_VERTICAL)
        saving.setTextSize(13f)
        saving.setTextColor(Color.parseColor("#6B3A00"))

        lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75.toFloat(), context.resources.displayMetrics).toInt()
        lp.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 178.toFloat(), context.resources.displayMetrics).toInt()
        lp.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.toFloat(), context.resources.displayMetrics).toInt() - 2
        lp.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.toFloat(), context.resources.displayMetrics).toInt()

        flay.addView(saving, lp)

        // 中间描述
        label = TextView(context)
        label.text = item.mid_desc
        label.setGravity(Gravity.CENTER)
        label.setTextSize(12f)
        label.setTextColor(Color.parseColor("#FF6C00"))

        // No top margin is set, so this description sits at the card's top edge.
        lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.toFloat(), context.resources.displayMetrics).toInt()

        lp.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120.toFloat(), context.resources.displayMetrics).toInt() - 2
        lp.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.toFloat(), context.resources.displayMetrics).toInt()
        lp.gravity = Gravity.LEFT

        flay.addView(label, lp)

        // 会员周期：首字符和末两个字符使用较小字号
        var span = SpannableString(item.right_desc)
        // The first character shrinks to 16 dp expressed in pixels while the rest keep the 26 sp
        // set on the view below; an empty string gets no span.
        if (item.right_desc.isNotEmpty()) {
            span.setSpan(
                AbsoluteSizeSpan(
                    (16 * context.resources.displayMetrics.density).toInt()
                ),
                0,
                1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // This span shrinks the last two characters. For a four-character text the spans cover
        // index 0 and indices 2 to 3; with exactly two characters the whole text ends up small.
        if (item.right_desc.length >= 2) {
            span.setSpan(
                AbsoluteSizeSpan(
                    (16 * context.resources.displayMetrics.density).toInt()
                ),
                (item.right_desc).length - 2,
                (item.right_desc).length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        val cycle = TextView(context)
        cycle.text = span
        cycle.setGravity(Gravity.CENTER)
        cycle.setTextSize(26f)
        cycle.setTextColor(Color.parseColor("#EF6500"))

        lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.toFloat(), context.resources.displayMetrics).toInt()
        lp.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.toFloat(), context.resources.displayMetrics).toInt()

        lp.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110.toFloat(), context.resources.displayMetrics).toInt() - 2
        lp.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.toFloat(), context.resources.displayMetrics).toInt()

        flay.addView(cycle, lp)

        // Default background, replaced below when isprom is 1.
        flay.setBackgroundResource(R.drawable.buy_default)
        // Promotion items pick their background by typeindex and add a sale banner. insale 1
        // paints the button and price pink; any other insale value greys them and switches to the
        // disabled background, which overrides the one set just before.
        if (item.isprom == 1) {
            if (item.typeindex == 0) {
                flay.setBackgroundResource(R.drawable.buy_vip)
            } else {
                flay.setBackgroundResource(R.drawable.buy_svip)
            }
            var saleTv = TextView(context)
            saleTv.text = (item.insale_desc)
            saleTv.setGravity(Gravity.CENTER)
            saleTv.typeface = Typeface.MONOSPACE
            saleTv.setTextSize(12f)

            if (item.insale == 1 ) {
                db.setColor(Color.parseColor("#FE5674"))
                tv.setTextColor(Color.parseColor("#FE5674"))
                bgDb.setColor(Color.parseColor("#FE5674"))
                bgDb.setStroke(2, Color.parseColor("#FE5674"))
                saleTv.setTextColor(Color.parseColor("#C93900"))
            } else {
                // label now refers to the middle description view it was reassigned to, not the
                // name.
                label.setTextColor(Color.parseColor("#FFFFFF"))
                flay.setBackgroundResource(R.drawable.buy_disabled)
                db.setColor(Color.parseColor("#999999"))
                tv.setTextColor(Color.parseColor("#999999"))
                bgDb.setColor(Color.parseColor("#FE5674"))
                bgDb.setStroke(2, Color.parseColor("#FE5674"))
                saleTv.setTextColor(
                    Color.parseColor("#FFFFFF").withAlpha(190)
                )
            }

            lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            lp.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120.toFloat(), context.resources.displayMetrics).toInt()

            lp.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 230.toFloat(), context.resources.displayMetrics).toInt() - 2
            lp.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.toFloat(), context.resources.displayMetrics).toInt()
            lp.gravity = Gravity.LEFT

            flay.addView(saleTv, lp)

            // Only promotion rows carry a holder tag pointing at the sale banner text; other rows
            // leave the tag unset.
            val holder = ViewHolder()
            holder.mTextView = saleTv
            ffm.tag = holder
        } else {
            // Non-promotion rows keep buy_default and show white description and cycle text with a
            // yellow price.
            label.setTextColor(Color.parseColor("#FFFFFF"))
            cycle.setTextColor(Color.parseColor("#FFFFFF"))
            tv.setTextColor(Color.parseColor("#FFFF00"))

        }


        ffm.setLayoutParams(lpmm)
        ffm.addView(flay, lm)

        return ffm
    }



    /**
     * Returns the raw element, which getView casts back to VipItem.
     */
    override fun getItem(position: Int): Any? {
        return mList.get(position)
    }

    /**
     * Ids are just positions, so they shift when delData removes an earlier item.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Filled only for promotion rows, and stored as the tag of the outer frame.
     */
    class ViewHolder {
        lateinit var mTextView: TextView
    }
}
