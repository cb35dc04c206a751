package com.ixteria.agenda

import android.animation.ValueAnimator
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * Enable a hardware layer on these views, storing the original layer type in a tag; disabling restores the stored layer type.
 */
fun enableHardwareLayer(enable: Boolean, vararg views: View) {
    for (view in views) {
        // The tag is written only when enabling, so a view must be enabled before it is disabled,
        // or the Int cast below fails.
        if (enable) view.setTag(R.bool.layerType, view.layerType)
        val layerType = if (enable) View.LAYER_TYPE_HARDWARE else view.getTag(R.bool.layerType) as Int
        view.setLayerType(layerType, null)
    }
}

/**
 * Give [ValueAnimator] or [ViewPropertyAnimator] instances the same duration and start them together. The completion
 * callback is attached to the first animator: for a [ValueAnimator] it is invoked when the fraction reaches 1.0, for a
 * [ViewPropertyAnimator] as its end action.
 * @param onComplete the callback invoked when the first animator completes.
 * @param animators [ValueAnimator] or [ViewPropertyAnimator] instances.
 */
fun syncAnimators(duration: Long, onComplete: () -> Unit, vararg animators: Any) {
    // An empty list throws here, and only the first animator's type is checked; other unknown
    // types are skipped by the loops below.
    val firstAnimator = animators.first()
    when (firstAnimator) {
        is ValueAnimator -> firstAnimator.addUpdateListener { if (it.animatedFraction == 1F) onComplete() }
        is ViewPropertyAnimator -> firstAnimator.withEndAction { onComplete() }
        else -> error("")
    }
    // Durations are all set before any start, so no animator begins with its old duration.
    for (animator in animators) {
        when (animator) {
            is ValueAnimator -> animator.setDuration(duration)
            is ViewPropertyAnimator -> animator.setDuration(duration)
        }
    }
    for (animator in animators) {
        when (animator) {
            is ValueAnimator -> animator.start()
            is ViewPropertyAnimator -> animator.start()
        }
    }
}

/**
 * Create a [ValueAnimator] from [0, byScrollY] that scrolls this view by [byScrollY].
 * @param byScrollY the amount to scroll; the view is scrolled by the negated value.
 * @param duration the [ValueAnimator.getDuration]
 */
fun RecyclerView.scrollYAnimator(byScrollY: Int, duration: Long = ANIM_DURATION): ValueAnimator {
    return ValueAnimator.ofInt(0, byScrollY).setDuration(duration).apply {
        // With zero distance the animator has no listener and only runs its duration.
        if (byScrollY == 0) return@apply
        var lastScroll = 0
        var scrollSoFar = 0
        addUpdateListener {
            val newScroll = it.animatedValue as Int
            // Applies the per-frame delta, e.g. values 0, 30, 80 scroll by 30, then 50, each
            // negated.
            val scroll = newScroll - lastScroll
            lastScroll = newScroll
            if (scroll != 0) scrollBy(0, -scroll).let { scrollSoFar += (-scroll) }
        }
    }
}

/**
 * Create a [ValueAnimator] from the current height to [height].
 * @param duration the [ValueAnimator.getDuration]
 */
fun View.heightAnimator(height: Int, duration: Long = ANIM_DURATION): ValueAnimator {
    // Starts from measuredHeight, which is 0 before the view has been measured.
    return ValueAnimator.ofInt(measuredHeight, height).setDuration(duration).apply {
        addUpdateListener { setHeightPx(it.animatedValue.cast<Int>()) }
    }
}

/**
 * Create a [ValueAnimator] from the cuurent [CardView] corner radius to [cornerRadius].
 * @param cornerRadius corner radius in px.
 * @param duration the [ValueAnimator.getDuration]
 */
fun CardView.cornerAnimator(cornerRadius: Float, duration: Long = ANIM_DURATION): ValueAnimator {
    return ValueAnimator.ofFloat(radius, cornerRadius).setDuration(duration).apply {
        addUpdateListener { setRadius(it.animatedValue as Float) }
    }
}

/**
 * Set an animated [View.OnTouchListener] on [this]: the view scales down when pressed and scales back up when
 * released, and the click callback is run from the gesture detector.
 * @param viewIsTemporaryBackground true to show a temporary gray background while pressed; the original background
 *  is restored when the finger goes up or the touch is cancelled.
 * @param c the callback to be invoked when this [View] is single-tapped.
 * @param animateUp true to run a scale up animation before invoking [c], false to invoke [c] directly.
 * @return the [View.OnTouchListener] set on this view.
 */
fun View.setOnClickWithAnim(viewIsTemporaryBackground: Boolean, c: () -> Unit, animateUp: Boolean): View.OnTouchListener {
    fun rAnimateDown() = animate().setDuration(ANIM_DURATION).scaleX(0.97F).scaleY(0.97F).start()
    fun rAnimateUp() = animate().setDuration(ANIM_DURATION).scaleX(1F).scaleY(1F).start()
    class MyGestureListener(
        private val view: View,
        private val viewIsTemporaryBackground: Boolean,
        private val rAnimateDown: () -> Unit,
        private val animateUp: Boolean,
        private val scale: Float,
        private val rAnimateUp: () -> Unit,
        private val onClick: () -> Unit
    ) : GestureDetector.SimpleOnGestureListener() {
        var mDrawable: Drawable? = null
        var mXDown = 0F
        var mYDown = 0F
        var mXDownRaw = 0F
        var mYDownRaw: Float = 0F
        override fun onDown(event: MotionEvent): Boolean {
            // Record the down positions; onTouch uses them to rebase the event location.
            mXDown = event.x
            mYDown = event.y
            mXDownRaw = event.rawX
            mYDownRaw = event.rawY
            return true
        }
        override fun onShowPress(event: MotionEvent) {
            // In temporary background mode the scale-down already ran on ACTION_DOWN in onTouch.
            if (!viewIsTemporaryBackground) rAnimateDown()
        }
        override fun onSingleTapUp(event: MotionEvent): Boolean {
            if (animateUp) {
                // Snap to the pressed scale first, so a quick tap, where onShowPress never ran,
                // still animates up from 0.97.
                view.scaleX = scale
                view.scaleY = scale
                rAnimateUp()
                if (viewIsTemporaryBackground) view.background = mDrawable
                // Delay the click callback by 100 ms.
                view.postDelayed({ onClick() }, 100)
            } else {
                // The up is consumed here, so the view is reset here too.
                rAnimateUp()
                if (viewIsTemporaryBackground) view.background = mDrawable
                onClick()
            }
            return true
        }
    }
    val gestureListener = MyGestureListener(
        this,
        viewIsTemporaryBackground,
        ::rAnimateDown,
        animateUp,
        0.97F,
        ::rAnimateUp,
        c
    )
    return GestureDetector(context, gestureListener).run {
        object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                val action = event.action
                // Rebases the event from raw screen coordinates onto the down position, so the
                // detector measures finger travel in screen pixels and the view's own scale change
                // during the press does not look like movement.
                event.setLocation(gestureListener.mXDown + event.rawX - gestureListener.mXDownRaw, gestureListener.mYDown + event.rawY - gestureListener.mYDownRaw)
                val gestureDone = onTouchEvent(event)
                if (action == MotionEvent.ACTION_DOWN && viewIsTemporaryBackground) {
                    rAnimateDown()
                    // Capture the background before replacing it; onSingleTapUp and the up/cancel
                    // branch restore this drawable.
                    gestureListener.mDrawable = background
                    setBackgroundColor(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) getApp().getColor(R.color.colorGray7)
                    else getApp().resources.getColor(R.color.colorGray7))
                }
                // The detector consumes every down (onDown returns true) and the up of a single
                // tap, so the reset below only runs for other ups and for cancels.
                if (gestureDone) return true
                if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                    rAnimateUp()
                    if (viewIsTemporaryBackground) v.background = gestureListener.mDrawable
                }
                // Unconsumed events still reach the view's own touch handling.
                return v.onTouchEvent(event)
            }
        }.apply {
            setOnTouchListener(this)
        }
    }
}

/**
 * Create a [ValueAnimator] from the cuurent [View] width to [width].
 * @param duration the [ValueAnimator.getDuration]
 */
fun View.widthAnimator(width: Int, duration: Long = ANIM_DURATION) =
    ValueAnimator.ofInt(measuredWidth, width).setDuration(duration).apply {
        addUpdateListener { setWidthPx(it.animatedValue.cast<Int>()) }
    }

fun View.marginAnimator(left: Int, top: Int, right: Int, bottom: Int, duration: Long = ANIM_DURATION): ValueAnimator {
    // Throws if the layout params are not MarginLayoutParams.
    val currentMargin = with(layoutParams as ViewGroup.MarginLayoutParams) { intArrayOf(leftMargin, topMargin, rightMargin, bottomMargin) }
    val deltaMargins = intArrayOf(left - currentMargin[0], top - currentMargin[1], right - currentMargin[2], bottom - currentMargin[3])
    return ValueAnimator.ofFloat(0F, 1F).setDuration(duration).apply {
        addUpdateListener {
            val currentFraction = it.animatedValue as Float
            // Interpolates each margin, e.g. left 10 to 30 at fraction 0.5 gives 20.
            setMargin(
                (currentMargin[0] + deltaMargins[0] * currentFraction).roundToInt(),
                (currentMargin[1] + deltaMargins[1] * currentFraction).roundToInt(),
                (currentMargin[2] + deltaMargins[2] * currentFraction).roundToInt(),
                (currentMargin[3] + deltaMargins[3] * currentFraction).roundToInt()
            )
        }
    }
}

fun TextView.linesAnimator(targetLines: Int, duration: Long = ANIM_DURATION): ValueAnimator {
    // lineCount is 0 before the text has been laid out.
    val lines = lineCount
    return ValueAnimator.ofInt(lines, targetLines).setDuration(duration).apply {
        addUpdateListener { setLines(it.animatedValue as Int) }
    }
}

fun TextView.maxLinesAnimator(targetMaxLines: Int, duration: Long = ANIM_DURATION): ValueAnimator {
    val currentMaxLines = maxLines
    return ValueAnimator.ofInt(currentMaxLines, targetMaxLines).setDuration(duration).apply {
        addUpdateListener { setMaxLines(it.animatedValue as Int) }
    }
}

fun View.anim(): ViewPropertyAnimator = animate().setDuration(ANIM_DURATION)

@JvmName("animOf")
fun anim(view: View) = view.anim()
