/*
 * Search over every Realm Note, sorted so untrashed notes come before trashed and, within each,
 * not-done before done, then matched against the typed text by mapNoteSearch. Clicking a result
 * opens a GroupDialog for trashed, done or grouped notes, and otherwise navigates to the note in
 * MainActivity.
 */
package com.ixteria.agenda

import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewPager
import android.widget.AutoCompleteTextView

/**
 * SearchAdapter.
 * @see MySearchAdapter
 */
class SearchAdapter(activity: FragmentActivity, atv: AutoCompleteTextView) : MySearchAdapter(activity, atv) {

    override fun onItemClick(position: Int, item: SearchResult) {
        // Casts without checking; a result whose data is not a Note throws ClassCastException.
        val data = item.data as Note
        if (data.isTrashed || data.isDone) {
            // A note that is both done and trashed gets 4, because only Trash lists it.
            val bs = GroupDialog.inst(null, if (data.isTrashed) 4 else 3, data)
            bs.showWithAnimation<GroupDialog>(getActivity(),
                (getActivity() as MainActivity).findViewById(R.id.viewPager) as ViewPager)
        } else {
            if (data.group != null) {
                val bs = GroupDialog.inst(data.group, note = data)
                bs.showWithAnimation<GroupDialog>(getActivity(),
                    (getActivity() as MainActivity).findViewById(R.id.viewPager) as ViewPager)
            } else (getActivity() as MainActivity).navigateToNote(data)
        }
    }

    override fun getFilteredList(constraint: CharSequence): List<SearchResult> {
        val realm = app.realm
        val query = realm.where(Note::class.java)
        // Ascending booleans put false first, giving order (false,false), (false,true),
        // (true,false), (true,true).
        val results = query.sort(arrayOf("isTrashed", "isDone"), arrayOf(ASC, ASC)).findAll()
        return mapNoteSearch(constraint, results)
    }
}
