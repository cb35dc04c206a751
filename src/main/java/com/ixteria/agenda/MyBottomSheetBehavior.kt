package com.ixteria.agenda

import android.content.Context
import android.support.annotation.IntDef
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.CoordinatorLayout
import android.util.AttributeSet
import android.view.View

/**
 * The design library's bottom sheet behavior, set on the sheet by app:layout_behavior, with a
 * callback interface that a dialog can implement itself.
 */
class MyBottomSheetBehavior<V : View>(context: Context, attrs: AttributeSet?) : BottomSheetBehavior<V>(context, attrs) {

    @IntDef(BottomSheetBehavior.STATE_DRAGGING, BottomSheetBehavior.STATE_SETTLING, BottomSheetBehavior.STATE_EXPANDED,
            BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.STATE_HIDDEN, BottomSheetBehavior.STATE_HALF_EXPANDED)
    @Retention(AnnotationRetention.SOURCE)
    annotation class State

    interface BottomSheetCallback {
        fun onStateChanged(bottomSheet: View, @State newState: Int)
        fun onSlide(bottomSheet: View, slideOffset: Float)
    }

    fun setBottomSheetCallback(callback: BottomSheetCallback) {
        super.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) = callback.onStateChanged(bottomSheet, newState)
            override fun onSlide(bottomSheet: View, slideOffset: Float) = callback.onSlide(bottomSheet, slideOffset)
        })
    }

    companion object {
        /**
         * The behavior of a child of a CoordinatorLayout; throws if it has none of this type.
         */
        @Suppress("UNCHECKED_CAST")
        fun <V : View> from(view: V): MyBottomSheetBehavior<V> =
                (view.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior as? MyBottomSheetBehavior<V>
                        ?: throw IllegalArgumentException("The view has no MyBottomSheetBehavior")
    }
}
