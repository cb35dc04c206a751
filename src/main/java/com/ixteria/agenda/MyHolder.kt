package com.ixteria.agenda

import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Holder that stores arbitrary values by int key, where addTagIfNotExist keeps the first value for
 * a key. The cast in getTag is unchecked, so asking for the wrong type fails only where the value
 * is later used.
 */
class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val tags = HashMap<Int, Any>()
    var version = 0

    fun addTagOrReplace(key: Int, tag: Any) = tags.put(key, tag)

    fun addTagIfNotExist(key: Int, tag: Any) {
        if (tags.containsKey(key)) return
        tags[key] = tag
    }

    fun removeTag(key: Int) = tags.remove(key)

    fun <T : Any> getTag(key: Int): T? {
        return tags[key] as? T
    }
}
