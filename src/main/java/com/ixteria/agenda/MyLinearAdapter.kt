/*
 * Lays out adapter items as rows of a vertical LinearLayoutCompat placed inside a given parent
 * instead of recycling them, with subclasses binding each row view in onBind(view, pos).
 * attachToLayout must run first: it builds every row and sets parentLayout. After that,
 * onInserted, onChanged and onRemoved keep the rows in step with single-item edits, animating
 * inserts and changes on rootList.
 */
package com.ixteria.agenda

import android.support.transition.TransitionManager
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.LinearLayoutCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.Observable

abstract class MyLinearAdapter<T : Any>(activity: FragmentActivity, var rootList: RecyclerView)
    : MySectionedAdapter<T>(activity) {
    var linearLayout = LinearLayoutCompat(activity).apply { orientation = LinearLayoutCompat.VERTICAL }
    /**
     * Height of the first row, measured once after a completed attach; until then it is 0 and no
     * minimum applies. Later attaches reserve minItemH * itemCount as the parent's minimum height,
     * for example 48 × 5 = 240 px.
     */
    private var minItemH = 0
    lateinit var parentLayout: ViewGroup

    // Items are bound to plain views of the linear layout, never through holders
    override fun onBind(holder: MyHolder, position: Int, payloads: MutableList<Any>): Nothing = error("")

    abstract fun onBind(view: View, pos: Int, vararg payloads: Any)

    fun attachToLayout(parent: ViewGroup) {
        parentLayout = parent

        // Re-attaching clears old rows and detaches linearLayout from the parent, which must
        // happen before it is added again.
        if (parent.childCount > 0) {
            parent.removeAllViews()
            linearLayout.removeAllViews()
            parent.minimumHeight = 0
        }

        parent.minimumHeight = minItemH * itemCount

        // Bind positions follow the order in which row views arrive.
        var counter = 0
        sections.flatten().let {
            // With no items the container is attached at once; otherwise it is attached only when
            // every row has been inflated and bound.
            if (it.isEmpty()) {
                parent.addView(linearLayout)
            } else {
                Observable.fromIterable(it)
                        .map(Function<Any?, View> { inflate(activity, getLayoutId(), linearLayout).apply { linearLayout.addView(this) } })
                        .ioAndMain()
                        .subscribe(Consumer<View> { view ->
                                    onBind(view, counter++)
                                }, Consumer<Throwable> { error ->
                            processCaughtError(error)
                        }, Action {
                            parent.addView(linearLayout)
                            if (minItemH == 0 && linearLayout.childCount > 0) {
                                minItemH = linearLayout.getChildAt(0).measuredHeight
                            }
                        })
            }
        }
    }

    open fun onInserted(position: Int) {
        TransitionManager.beginDelayedTransition(rootList)
        val view: View = inflate(activity, getLayoutId(), linearLayout)
        // An out-of-range position is reported but still clamped to the end: with 3 rows, position
        // 5 is inserted at index 3 and bound as 5.
        if (position > linearLayout.childCount)
            processCaughtError(Exception("Pos is greater than children count"))
        linearLayout.addView(view, position.coerceAtMost(linearLayout.childCount))
        onBind(view, position)
    }

    open fun onChanged(position: Int, vararg payloads: Any) {
        if (linearLayout.getChildAt(position) == null) {
            processCaughtError(NullPointerException("linearLayout.getChildAt is null"))
            return
        }
        TransitionManager.beginDelayedTransition(rootList)
        val view: View = linearLayout.getChildAt(position)
        onBind(view, position, *payloads)
    }

    open fun onRemoved(position: Int) {
        // Removal runs without a transition.
        linearLayout.removeViewAt(position)
    }
}
