/*
 * Long-pressing a note row always hands it to trySelectItem, then vibrates; returning true
 * consumes the event so no ordinary click follows.
 */
package com.ixteria.agenda

import android.view.View

internal class NoteItemLongClickListener(private val item: MyRealmObject, private val adapter: NoteAdapter, private val pos: Int, private val payloads: List<Any>?, private val holder: MyHolder) : View.OnLongClickListener {
	override fun onLongClick(v: View): Boolean {
		if (adapter.selectionManager.isSelectMode) {
			adapter.u.trySelectItem(holder, item)
		} else {
			adapter.u.trySelectItem(holder, item)
		}

		vibrate()

		return true
	}
}
