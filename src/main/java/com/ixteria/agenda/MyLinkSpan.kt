package com.ixteria.agenda

import android.support.v4.app.FragmentActivity
import android.text.style.URLSpan
import android.view.View

class MyLinkSpan(url: String) : URLSpan(url) {
    /**
     * The link opens in MyWebSheetFragment instead of the default click handling.
     */
    override fun onClick(widget: View) {
        val fragment = MyWebSheetFragment.inst(url)
        // Throws ClassCastException when the widget's context is not a FragmentActivity.
        fragment.show(widget.context as FragmentActivity)
    }
}
