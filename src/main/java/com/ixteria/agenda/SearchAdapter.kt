package com.ixteria.agenda

import android.support.v4.app.i
import android.support.v4.view.ViewPager
import android.widget.AutoCompleteTextView

/**
 * SearchAdapter.
 * @see MySearchAdapter
 */
class SearchAdapter(activity: i, atv: AutoCompleteTextView) : MySearchAdapter(activity, atv) {

    override fun onItemClick(position: Int, item: SearchResult) {
        // Every result handled here must wrap a Note, or the cast throws.
        val data = item.data as Note
        if (data.isTrashed() || data.isDone()) {
            // A note that is both done and trashed gets 3, because isDone is checked first.
            val bs = GroupDialog.inst(null, if (data.isDone()) 3 else 4, data)
            bs.showWithAnimation<GroupDialog>(getActivity(),
                (getActivity() as MainActivity).findViewById(R.id.viewPager) as ViewPager)
        } else {
            if (data.getGroup() != null) {
                val bs = GroupDialog.inst(data.getGroup(), note = data)
                bs.showWithAnimation<GroupDialog>(getActivity(),
                    (getActivity() as MainActivity).findViewById(R.id.viewPager) as ViewPager)
            } else (getActivity() as MainActivity).navigateToNote(data)
        }
    }

    override fun getFilteredList(constraint: CharSequence): List<SearchResult> {
        val realm = app.realm
        val query = realm.a(Note::class.java)
        val results = query.a(arrayOf("isTrashed", "isDone"), arrayOf(ASC, ASC)).e()
        return mapNoteSearch(constraint, results)
    }
}
