/*
 * Handles taps on a note row: in selection mode the tap goes to trySelectItem; otherwise the note
 * opens in a web sheet or in the note dialog.
 */
package com.ixteria.agenda

import android.view.View

internal class NoteItemClickListener(private val item: MyRealmObject, private val adapter: NoteAdapter, private val pos: Int, private val payloads: List<Any>?, private val holder: MyHolder) : View.OnClickListener {
	override fun onClick(v: View) {
		if (adapter.selectionManager.isSelectMode)
			adapter.u.trySelectItem(holder, item)
		else {
			// a note whose first content has a span of type 6 opens its url directly
			val urlSpanIndex = (item as Note).contents.firstOrNull()?.spans?.indexOfFirst { it.type == 6 } ?: -1

			// Both missing contents or spans, through the elvis, and no matching span, through
			// indexOfFirst, give -1 and fall through to NoteDialog.
			if (urlSpanIndex != -1)
				MyWebSheetFragment.inst(item.contents.first()!!.spans[urlSpanIndex]!!.url!!).showWithAnimation(adapter.activity, adapter.recyclerView)
			else
				NoteDialog.inst(item).showWithAnimation(adapter.activity, adapter.recyclerView)
		}
	}
}
