/*
 * Extension helpers for Android views cover layout params and margins, visibility, click handling
 * with ripple backgrounds, an ImageView that toggles like a checkbox, EditText spans and paragraph
 * bounds, and bulk text size and color setup. Every click helper ends in the OnClickListener
 * overload, which sets a selectable background before the listener. The checkbox ImageView keeps
 * its state and both colors in view tags keyed by string resource ids: setAsCheckBox stores the
 * colors, and setChecked reads them back, so setAsCheckBox must run first. The @JvmName wrappers
 * let Java call some extensions as plain static functions.
 */
package com.ixteria.agenda

import android.content.res.ColorStateList
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.support.v7.widget.CardView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import java.io.IOException

val View.parentView: ViewGroup
    get() = parent as ViewGroup

/**
 * Detaching the listener first keeps the programmatic setChecked from firing the old callback; the
 * listener runs by hand only when notify is true, then is reattached so that later user toggles
 * report the new state.
 */
fun CompoundButton.init(isChecked: Boolean, notify: Boolean = false, listener: (Boolean) -> Unit) {
    setOnCheckedChangeListener(null)
    setChecked(isChecked)
    if (notify) {
        listener(isChecked)
    }
    setOnCheckedChangeListener { button, checked -> listener(checked) }
}

/**
 * Unchecked cast, so this throws ClassCastException if the view's parent is not laid out by a
 * StaggeredGridLayoutManager.
 */
fun View.paramsStaggered() = getLayoutParams() as StaggeredGridLayoutManager.LayoutParams

@JvmName("paramsStaggeredOf")
fun paramsStaggered(view: View) = view.paramsStaggered()

/**
 * Values are pixels; the params must be MarginLayoutParams or the cast throws, and passing them
 * back through setLayoutParams makes the view request a new layout.
 */
fun View.setMargin(leftPx: Int, topPx: Int, rightPx: Int, bottomPx: Int) {
    getLayoutParams()
            .let { it as ViewGroup.MarginLayoutParams }
            .apply { leftMargin = leftPx; topMargin = topPx; rightMargin = rightPx; bottomMargin = bottomPx }
            .let { setLayoutParams(it) }
}

/**
 * marginStart follows layout direction, so in RTL it is the right margin.
 */
fun View.setMarginStartDp(dp: Int) {
    getLayoutParams()
            .let { it as ViewGroup.MarginLayoutParams }
            .apply { marginStart = dp.dpToPx() }
            .let { setLayoutParams(it) }
}

fun View.clearMarginStart() = setMarginStartDp(0)

fun ImageView.setFilter(color: Int) {
    setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
}

/**
 * On API 21+ this records the current tint as the unchecked color and resolves checkedColor from a
 * resource into a color. Each click flips the stored state, recolors, then reports the new value.
 */
fun ImageView.setAsCheckBox(isChecked: Boolean = false, checkedColor: Int = R.color.colorAccent, onChecked: (Boolean) -> Unit) {
    if (Build.VERSION.SDK_INT >= 21) {
        setTag(R.string.normalColor, imageTintList.defaultColor)
        setTag(R.string.checkedColor, if (Build.VERSION.SDK_INT >= 23) app.getColor(checkedColor) else app.resources.getColor(checkedColor))
    }
    setChecked(isChecked)
    setOnClickBorderless {
        val check = !this.isChecked()
        setChecked(check)
        onChecked(check)
    }
}

fun View.setVisible(visible: Boolean, integer: Int? = null) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun View.gone() {
    visibility = View.GONE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun <T : View> View.find(id: Int): T = findViewById<T>(id)

/**
 * SRC_ATOP paints the chosen color over the image's opaque pixels and keeps their alpha.
 */
fun ImageView.setChecked(isChecked: Boolean) {
    setTag(R.string.isChecked, isChecked)
    val checkedColor = getTag(R.string.checkedColor) as Int
    val normalColor = getTag(R.string.normalColor) as Int
    setFilter(if (isChecked) checkedColor else normalColor)
}

fun View.focus() {
    requestFocus()
}

@JvmName("focusOf")
fun focus(view: View) = view.focus()

/**
 * Comparing with true makes a missing tag (null) read as unchecked.
 */
fun ImageView.isChecked() = getTag(R.string.isChecked) == true

fun View.setHeightDp(dp: Int) {
    setHeightPx(this, dp.dpToPx())
}

fun View.setWidthPx(px: Int) {
    getLayoutParams().apply { width = px }.let { setLayoutParams(it) }
}

@JvmName("setWidthPxOf")
fun setWidthPx(view: View, px: Int) = view.setWidthPx(px)

var View.heightPx: Int
    get() = getLayoutParams().height
    set(value) = setHeightPx(value)

fun View.setOnClick(listener: () -> Unit) {
    setOnClick(View.OnClickListener { listener() })
}

fun View.setOnClick(listener: () -> Unit, isBorderless: Boolean) {
    setOnClick(View.OnClickListener { listener() }, isBorderless)
}

fun View.setOnClick(listener: () -> Unit, isBorderless: Boolean = false, delay: Long = 0) {
    setOnClick(View.OnClickListener { listener() }, isBorderless, delay)
}

fun View.setOnClickBorderless(listener: () -> Unit) {
    setOnClick(View.OnClickListener { listener() }, true)
}

/**
 * A null listener clears both the background and the click listener. With delay above zero the
 * click is posted, e.g. delay 150 runs the listener 150 ms later through the view's handler, which
 * gives the ripple time to show.
 */
fun View.setOnClick(listener: View.OnClickListener?, isBorderless: Boolean = false, delay: Long = 0) {
    if (listener == null) {
        setBackground(null)
        setOnClickListener(null)
    } else {
        setSelectableBackground(isBorderless = isBorderless)
        if (delay == 0L) setOnClickListener(listener)
        else setOnClickListener { postDelayed({ listener.onClick(this) }, delay) }
    }
}

fun TextView.enableUnderline(enable: Boolean = true) {
    // Setting with or and clearing with and-inv changes only the underline bit and leaves the
    // other paint flags as they are.
    paintFlags = if (enable) paintFlags or Paint.UNDERLINE_TEXT_FLAG else paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
}

fun TextView.strikeThrough(enable: Boolean = true) {
    paintFlags = if (enable) paintFlags or Paint.STRIKE_THRU_TEXT_FLAG else paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
}

fun View.setSelectableBackground(color: Int? = null, rippleColor: Int = if (Build.VERSION.SDK_INT >= 23) app.getColor(R.color.colorRipple) else app.resources.getColor(R.color.colorRipple), isBorderless: Boolean = false) {
    // CardView is left untouched. Given a color, the ripple is drawn over a solid ColorDrawable in
    // rippleColor for the enabled state; with no mask the ripple is bounded by that content.
    if (this is CardView) return
    if (color != null) {
        val rippleDrawable = ColorDrawable(color)
        val colorStateList = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_enabled)), intArrayOf(rippleColor))
        if (Build.VERSION.SDK_INT >= 21) {
            background = RippleDrawable(colorStateList, rippleDrawable, null)
        }
    } else {
        // Without a color the drawable comes from the theme, borderless only when asked for and on
        // API 21+; the TypedArray is recycled once the drawable has been read.
        val attrs = intArrayOf(if (isBorderless && Build.VERSION.SDK_INT >= 21) R.attr.selectableItemBackgroundBorderless else R.attr.selectableItemBackground)
        val ta = context.obtainStyledAttributes(attrs)
        val drawableFromTheme = ta.getDrawable(0)
        ta.recycle()
        background = drawableFromTheme
    }
}

fun EditText.span(span: Any, start: Int, end: Int, flags: Int = 0) {
    text.setSpan(span, start, end, flags)
}

fun EditText.removeSpan(span: Any) {
    text.removeSpan(span)
}

/**
 * Returns the first span of type T overlapping the range, or null when there is none.
 */
private inline fun <reified T> EditText.getSpan(start: Int, end: Int) = text.getSpans(start, end, T::class.java).run {
    if (size == 0) null
    else get(0) as T
}

private inline fun <reified T> EditText.getSpans(start: Int, end: Int) = text.getSpans(start, end, T::class.java) as Array<T>

/**
 * Searches back from just before the cursor for a newline and steps past it; with no newline the
 * result is -1 + 1 = 0. Example: "ab\ncd" with the cursor at 4 finds '\n' at 2, so the paragraph
 * starts at 3.
 */
fun EditText.parStart() = Math.max(text.lastIndexOf('\n', selectionStart - 1, true) + 1, 0)

/**
 * Returns the first newline at or after selectionEnd, or the text length in the last paragraph;
 * "ab\ncd" with selectionEnd 1 gives 2.
 */
fun EditText.parEnd() = text.indexOf('\n', selectionEnd, true).let { if (it == -1) text.length else it }

@Throws(IOException::class)
fun TextView.double_() = text.toString().double_()

fun TextView.doubleOrNull() = text.toString().toDoubleOrNull()

/**
 * Trims the text; blank or non-numeric text yields 0.
 */
@Throws(Throwable::class)
fun TextView.int_() = text.toString().trim().toIntOrNull() ?: 0

fun TextView.trimmed() = text.toString().trim()


fun View.measureWidth(width: Int) {
    // A width of 0 means unconstrained; the height spec 0 is UNSPECIFIED mode with size 0.
    measure(View.MeasureSpec.makeMeasureSpec(width, if (width == 0) View.MeasureSpec.UNSPECIFIED else View.MeasureSpec.EXACTLY), 0)
}

fun View.measure() {
    measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
}

/**
 * Order is left, top, right, bottom, matching setPadding(Array).
 */
fun View.getPadding() = arrayOf(paddingLeft, paddingTop, paddingRight, paddingBottom)

fun View.setPadding(padding: Array<Int>) = setPadding(padding[0], padding[1], padding[2], padding[3])

fun setColorForId(colorId: Int, vararg textViews: TextView) = textViews.forEach { it.setTextColor(if (Build.VERSION.SDK_INT >= 23) app.getColor(colorId) else app.resources.getColor(colorId)) }

/**
 * Padding values are dp, converted for each view.
 */
fun setPadding(left: Int, top: Int, right: Int, bottom: Int, vararg views: View) = views.forEach { it.setPadding(left.dpToPx(), top.dpToPx(), right.dpToPx(), bottom.dpToPx()) }

// A Float or Int sets the text size in sp for the TextViews that follow it
fun setSize(vararg objects: Any?) {
    var size = 0f
    // size starts at 0, so TextViews placed before any number get 0sp. setSize(14, a, b, 18f, c)
    // sets a and b to 14sp and c to 18sp; null or any other type fails the TextView cast.
    objects.forEach { if (it is Float) size = it else if (it is Int) size = it.toFloat() else (it as TextView).setTextSize(TypedValue.COMPLEX_UNIT_SP, size) }
}

// An Int sets the color for the TextViews that follow it; a following true treats that Int as a color resource id
fun setColor(vararg objects: Any?) {
    var isId = false
    var id = 0
    // Each Int resets isId, so true applies only to the Int just before it: in setColor(R.color.x,
    // true, a, 0xFF000000.toInt(), b), a gets the resource color and b the raw color.
    objects.forEach { if (it is Int) { id = it; isId = false } else if (it is Boolean) isId = it else (it as TextView).setTextColor(if (isId) if (Build.VERSION.SDK_INT >= 23) app.getColor(id) else app.resources.getColor(id) else id) }
}

/**
 * The size is in raw pixels, so it is not scaled by the user's font setting.
 */
fun TextView.setTextSizePx(px: Int) {
    setTextSize(TypedValue.COMPLEX_UNIT_PX, px.toFloat())
}

@JvmName("setTextSizePxOf")
fun setTextSizePx(textView: TextView, px: Int) = textView.setTextSizePx(px)
