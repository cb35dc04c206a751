/*
 * Handles taps on a group row: in selection mode it only shows a feedback message; otherwise it
 * opens a dialog for the item cast to Group.
 */
package com.ixteria.agenda

import android.view.View

internal class GroupDialogClickListener(private val item: MyRealmObject, private val adapter: NoteAdapter, private val pos: Int, private val payloads: List<Any>?, private val holder: MyHolder) : View.OnClickListener {
	override fun onClick(v: View?) {
		if (adapter.selectionManager.isSelectMode) {
			adapter.activity.feedback("Group selection will be supported soon")
		} else
			GroupDialog.inst(item as Group).showWithAnimation(adapter.activity, adapter.recyclerView)
	}
}
