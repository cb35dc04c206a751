/*
 * Lays out one list cell as a group header or an ordinary item, and returns true when it finishes.
 * Header cells span every staggered-grid column and show the adapter's title for their group. All
 * other cells get an empty, gone title view.
 */
package com.ixteria.agenda

import android.support.v7.widget.AppCompatTextView
import android.view.View

internal class HeaderUpdater(private val view: View, private val position: Int, private val group: Int,
                             private val adapter: NoteAdapter, private val pos: Int,
                             private val payloads: MutableList<Any>) : () -> Boolean
{
    override fun invoke(): Boolean
    {
        paramsStaggered(view).isFullSpan = adapter.isHeader(position)

        // A header with a blank title is shown like an ordinary item, so it takes no title row.
        if (adapter.isHeader(position) && !adapter.headers[group].isBlank())
        {
            view.findViewById<AppCompatTextView>(R.id.header).visibility = View.VISIBLE
            view.findViewById<AppCompatTextView>(R.id.header).text = adapter.headers[group]
        }
        else
        {
            view.findViewById<AppCompatTextView>(R.id.header).text = ""
            view.findViewById<AppCompatTextView>(R.id.header).visibility = View.GONE
        }
        return true
    }
}
