package com.ixteria.agenda

import android.support.v7.widget.RecyclerView
import android.widget.TextView

import io.reactivex.c.d

/**
 * A consumer class for rendering font configuration changes
 */
class FontConsumer(var tv: TextView?) : d<FontConfig> {
    var adapter: RecyclerView.a_2<*>? = null

    /**
     * For adapters, calling [RecyclerView.a_2.notifyItemRangeChanged]
     * with payload will update font for all items
     */
    constructor(adapter: RecyclerView.a_2<*>) : this(null) {
        this.adapter = adapter
    }

    override fun accept(t: FontConfig) {
        if (tv != null)
            tv!!.setTypeface(t.font)
        if (adapter != null)
            adapter!!.notifyItemRangeChanged(0, adapter!!.itemCount, payloadFontChanged)
    }

}
