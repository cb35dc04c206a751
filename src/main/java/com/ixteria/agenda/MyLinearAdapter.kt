package com.ixteria.agenda

import android.support.transition.w
import android.support.v4.app.i
import android.support.v7.widget.LinearLayoutCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import io.reactivex.c.a_2
import io.reactivex.c.d
import io.reactivex.c.e
import io.reactivex.e_2

abstract class MyLinearAdapter<T : Any>(activity: i, var rootList: RecyclerView)
    : MySectionedAdapter<T>(activity) {
    /**
     * Every item is a child of this vertical layout rather than a recycled row.
     */
    var linearLayout = LinearLayoutCompat(activity).apply { orientation = LinearLayoutCompat.VERTICAL }
    private var minItemH = 0
    lateinit var parentLayout: ViewGroup

    // Items are bound to plain views of the linear layout, never through holders
    override fun onBind(holder: MyHolder, position: Int, payloads: MutableList<Any>): Nothing = error("")

    abstract fun onBind(view: View, pos: Int, vararg any: Any)

    fun attachToLayout(parent: ViewGroup) {
        parentLayout = parent

        // Clears earlier content so a repeated attach does not duplicate views.
        if (parent.childCount > 0) {
            parent.removeAllViews()
            parent.minimumHeight = 0
        }

        // Reserves space from the first measured item, e.g. 48 px × 10 items = 480 px; stays 0
        // until an item has been measured.
        parent.minimumHeight = minItemH * itemCount

        // Bind positions follow the order in which section views arrive.
        var counter = 0
        sections.toList().let {
            if (it.isEmpty()) {
                parent.addView(linearLayout)
            } else {
                e_2.a(it)
                        .a(e<Any?, View> { inflate(activity, layoutId, linearLayout).apply { linearLayout.addView(this) } })
                        .ioAndMain()
                        .a(d<View> { view ->
                                    onBind(view, counter++, EmptyList)
                                }, d<Throwable> { error ->
                            processCaughtError(error)
                        }, a_2 {
                            parent.addView(linearLayout)
                            // minItemH is taken from the first child once and reused on later
                            // attaches.
                            if (minItemH == 0 && linearLayout.childCount > 0) {
                                val child: View = linearLayout.getChildAt(0)
                                minItemH = child.measuredHeight
                            }
                        })
            }
        }
    }

    open fun onInserted(position: Int) {
        w.a(rootList)
        val view: View = inflate(activity, layoutId, linearLayout)
        // A position beyond the child count is reported, then clamped to append at the end; onBind
        // still receives the unclamped position.
        if (position > linearLayout.childCount)
            processCaughtError(Exception("Pos is greater than children count"))
        linearLayout.addView(view, position.coerceAtMost(linearLayout.childCount))
        onBind(view, position, EmptyList)
    }

    open fun onChanged(position: Int, vararg payloads: Any) {
        // A missing child is reported and the change is skipped.
        if (linearLayout.getChildAt(position) == null) {
            processCaughtError(NullPointerException("linearLayout.getChildAt is null"))
            return
        }
        w.a(rootList)
        val view: View = linearLayout.getChildAt(position)
        onBind(view, position, payloads)
    }

    open fun onRemoved(position: Int) {
        linearLayout.removeViewAt(position)
    }
}
