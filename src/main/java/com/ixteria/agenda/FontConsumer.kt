package com.ixteria.agenda

import android.support.v7.widget.RecyclerView
import android.widget.TextView

import io.reactivex.functions.Consumer

/**
 * A consumer class for rendering font configuration changes
 */
class FontConsumer(var tv: TextView?) : Consumer<FontConfig> {
    var adapter: RecyclerView.Adapter<*>? = null

    /**
     * For adapters, calling [RecyclerView.Adapter.notifyItemRangeChanged]
     * with payload will update font for all items
     */
    constructor(adapter: RecyclerView.Adapter<*>) : this(null) {
        this.adapter = adapter
    }

    override fun accept(t: FontConfig) {
        if (tv != null)
            tv!!.setTypeface(t.font)
        if (adapter != null)
            adapter!!.notifyItemRangeChanged(0, adapter!!.itemCount, payloadFontChanged)
    }

}
