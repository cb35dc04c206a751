/*
 * Backs an AutoCompleteTextView with search results. Typed text reaches the filter, whose publish
 * step asks the subclass for matches through getFilteredList and refills the shared items list.
 * Picking a row clears the field, hides the keyboard and passes the row to the subclass's
 * onItemClick. Rows are drawn by the inherited spinner views.
 */
package com.ixteria.agenda

import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.Filter

abstract class MySearchAdapter(
        activity: android.support.v4.app.FragmentActivity,
        var atv: AutoCompleteTextView) : MySpinnerAdapter<SearchResult>(activity, arrayListOf()) {

    init {
        // Any focus change, whether gained or lost, empties the field.
        atv.setOnFocusChangeListener { v, hasFocus -> this.atv.setText("") }
        atv.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            this.atv.setText("")
            activity.hideKeyboard(this.atv)
            onItemClick(position, items[position])
        }
    }

    final override fun getCount(): Int = items.size

    final override fun getItem(position: Int): SearchResult = items[position]

    var filterStr: CharSequence? = null

    final override fun getFilter(): Filter {
        return myFilter
    }

    abstract fun getFilteredList(constraint: CharSequence): List<SearchResult>

    private val myFilter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            return FilterResults()
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            filterStr = constraint
            // Blank or null text keeps the previous results in place, though filterStr is still
            // updated.
            if (constraint?.isNotBlank() != true) return
            items.clear()
            items.addAll(getFilteredList(constraint))
            // The drop-down opens only for a count above 0, read from results after this returns
            results.count = items.size
            notifyDataSetChanged()
        }
    }

    abstract fun onItemClick(position: Int, item: SearchResult)

}
