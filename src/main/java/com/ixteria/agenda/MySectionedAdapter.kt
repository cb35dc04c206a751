/*
 * Lays out several lists as collapsible groups in one flat adapter. sections, isExpanded and
 * oldSectionSizes are parallel lists that addSection, changeSectionThenNotify and clearSections
 * keep in step. A collapsed non-empty group shows one row and an empty group shows none. Flat
 * positions come from summing the sizes of earlier groups. For Realm sections, one listener per
 * section maps change sets to flat positions using the sizes last seen, then records the new size.
 */
package com.ixteria.agenda

import android.annotation.SuppressLint

import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener

abstract class MySectionedAdapter<T>(
        activity: android.support.v4.app.FragmentActivity
) : MyAdapter<T>(activity), Sectioned {

    val sections: ArrayList<List<T>> = arrayListOf()
    /**
     * This cast holds only when every section is an RealmResults<RealmObject>.
     */
    val realmSections: List<RealmResults<RealmObject>> get() = sections as List<RealmResults<RealmObject>>
    /**
     * Points at the first section's list; it is set only when index 0 is added or replaced.
     */
    lateinit var items: List<T>
    fun realmItems() = items as RealmResults<T>
    fun isExpanded(group: Int) = isExpanded[group]

    private var isExpanded = ArrayList<Boolean>()
    private val realmCallbacks: ArrayList<Pair<RealmResults<RealmObject>, OrderedRealmCollectionChangeListener<RealmResults<RealmObject>>>> = arrayListOf()

    // section sizes as last seen, used to map realm change positions to adapter positions
    var oldSectionSizes = ArrayList<Int>()

    fun addSections(vararg sections: List<T>) {
        for (section in sections) addSection(section)
    }

    /**
     * An index of -1 appends: with two sections, addSection(list) inserts at 2. New sections start
     * expanded.
     */
    fun addSection(section: List<T>, index: Int = -1) {
        var idx = index
        if (idx == -1) idx = this.sections.size
        sections.add(idx, section)
        oldSectionSizes.add(idx, section.size)
        this.isExpanded.add(idx, true)
        if (idx == 0) items = section
    }

    fun changeSectionThenNotify(section: List<T>, index: Int) {
        // Rows shown before the change: one for a collapsed section.
        val oldSize = getNumberOfRowsInGroup(index)
        val newSize = section.size
        sections[index] = section
        oldSectionSizes[index] = section.size
        isExpanded[index] = true
        if (index == 0) items = section

        val start = getPosAbs(index, 0)
        // Rows counted both before and after are reported changed, and the rest are inserted or
        // removed after them: 5 old rows and 3 new change 3 and remove 2.
        val diff = newSize - oldSize
        val min = minOf(oldSize, newSize)
        notifyItemRangeChanged(start, min)
        if (diff > 0) notifyItemRangeInserted(start + min, diff)
        else notifyItemRangeRemoved(start + min, -diff)
    }

    fun clearSections() {
        sections.clear()
        isExpanded.clear()
        oldSectionSizes.clear()
    }

    @SuppressLint("UseSparseArrays")
    fun addSectionedRealmChangeListener(
            onInsertedOrRemoved: (Int, Int, Int, Boolean) -> Unit,
            onChanged: (Int, Int) -> Unit = { sec, pos -> notifyItemChanged(getOldPosAbs(sec, pos)) }
    ) {
        // realmCallbacks holds only the listeners registered by this call; earlier ones are removed.
        realmCallbacks.forEach { (section, listener) -> section.removeChangeListener(listener) }
        realmCallbacks.clear()
        // Each listener captures its section index, so adding, removing or reordering sections
        // afterwards needs this to be called again.
        realmSections.withIndex().forEach { (idx, section) ->
            val listener = object : OrderedRealmCollectionChangeListener<RealmResults<RealmObject>> {
                override fun onChange(results: RealmResults<RealmObject>, changeSet: OrderedCollectionChangeSet?) {
                    if (changeSet == null) return
                    // Deletions run from the highest position down so that earlier removals don't
                    // shift later ones, and insertions run lowest first. Both map through
                    // oldSectionSizes, which is refreshed only after the whole change set is
                    // handled.
                    changeSet.deletions.reversedArray().forEach { pos ->
                        onInsertedOrRemoved(getOldPosAbs(idx, pos), idx, pos, false)
                    }
                    changeSet.insertions.sortedArray().forEach { pos ->
                        onInsertedOrRemoved(getOldPosAbs(idx, pos), idx, pos, true)
                    }
                    changeSet.changes.forEach { pos ->
                        onChanged(idx, pos)
                    }
                    oldSectionSizes[idx] = results.size
                }
            }
            realmCallbacks.add(section to listener)
            section.addChangeListener(listener)
        }
    }

    final override fun getActualCount() = getItemCount(false)

    /**
     * Sums the last recorded sizes of the groups before group, ignoring expansion: with sizes 3
     * and 4, group 2 position 1 maps to 8.
     */
    fun getOldPosAbs(group: Int, posOld: Int) = (0 until group).sumBy { oldSectionSizes[it] } + posOld

    /**
     * With groups true, collapsed groups count their full size; with false, they count one row.
     */
    private fun getItemCount(groups: Boolean) = (0 until sections.size).sumBy { getNumberOfRowsInGroup(it, groups) }

    override fun getNumberOfGroups() = sections.size

    fun isGroupLastNotEmpty(pos: Int): Boolean {
        // Returns false when every section is empty, since find then yields null.
        return (sections.size - 1 downTo 0).find { sections[it].isNotEmpty() } == pos
    }

    fun isGroupFirstNotEmpty(pos: Int): Boolean {
        return (0 until sections.size).find { sections[it].isNotEmpty() } == pos
    }

    override fun getNumberOfRowsInGroup(group: Int, groups: Boolean): Int {
        return if (sections[group].isEmpty()) 0
        else if (groups.not() && isExpanded[group].not()) 1
        else sections[group].size
    }

    fun <T2 : T> getItem(group: Int, pos: Int): T2 {
        return sections[group][pos] as T2
    }

    fun toggleExpand(group: Int) {
        expandGroup(group, isExpanded[group].not())
    }

    /**
     * Expanding marks the group's first row changed and inserts the rest after it; collapsing
     * removes the rest first, then updates the first row. A group of 3 starting at 4 inserts or
     * removes positions 5 and 6.
     */
    fun expandGroup(group: Int, shouldExpand: Boolean) {
        if (shouldExpand) {
            if (getNumberOfRowsInGroup(group) != 0 && isExpanded[group].not()) {
                isExpanded[group] = shouldExpand
                val start = getPosAbs(group, 0)
                val count = getNumberOfRowsInGroup(group, true)
                notifyItemChanged(start)
                if (count > 1) notifyItemRangeInserted(start + 1, count - 1)
            }
        } else {
            if (getNumberOfRowsInGroup(group) != 0 && isExpanded[group]) {
                isExpanded[group] = shouldExpand
                val start = getPosAbs(group, 0)
                val count = getNumberOfRowsInGroup(group, true)
                if (count > 1) notifyItemRangeRemoved(start + 1, count - 1)
                notifyItemChanged(start)
            }
        }
    }
}
