/*
 * Keeps selected items in a fixed number of lists, letting only one list hold items at a time;
 * selection mode lasts while any list is non-empty.
 */
package com.ixteria.agenda

import android.support.v4.app.FragmentActivity
import android.view.View

class SelectionManager<T>(val count: Int, var overflow: View, val activity: FragmentActivity? = null, vararg val failedToSelectMsg: String) {
    val sections: ArrayList<ArrayList<T>> = ArrayList<ArrayList<T>>().apply {
        repeat(count) { add(ArrayList<T>()) }
    }

    val isSelectMode: Boolean get() = sections.any { it.isNotEmpty() }

    /**
     * Throws when nothing is selected, so check isSelectMode first.
     */
    val selectedGroup: ArrayList<T> get() = sections.first { it.isNotEmpty() }

    val selectedGroupIdx: Int get() = sections.indexOfFirst { it.isNotEmpty() }

    fun deselectAll(): Boolean = if (isSelectMode)
        sections.forEach { it.clear() }.let { true }
    else
        false

    fun isSelected(index: Int, item: T): Boolean {
        return if (isSelectMode && selectedGroupIdx == index)
            selectedGroup.contains(item)
        else
            false
    }

    fun toggleSelection(item: T, view: View, index: Int = 0): Boolean {
        // If this finds items, the toggle is refused with the message at index, which then needs a
        // non-null activity and a message for that index.
        if (sections.minusAt(index).any { !it.isEmpty() }) {
            warn(activity!!, failedToSelectMsg[index])
            return false
        }

        val selection = sections[index]
        // Spins the overflow view only when the list gains its first item, then resets its
        // rotation once the spin ends.
        if (selection.isEmpty()) anim(overflow).rotationBy(180f).setDuration(LONG_ANIM_DURATION).withEndAction {
            overflow.rotation = 0f
        }

        val toggledOff = selection.contains(item)
        if (!toggledOff)
            selection.add(item)
        else
            selection.remove(item)

        view.isSelected = !toggledOff
        return !toggledOff // return true if toggled on
    }
}
