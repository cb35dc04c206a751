package com.ixteria.agenda

import android.content.DialogInterface

private class GroupEmojiSaveListener(private val outer: GroupEditHandler, private val builder: MyAlertBuilder) : DialogInterface.OnClickListener {
	override fun onClick(dialog: DialogInterface, which: Int) {
		// Unlike the name, the emoji is only trimmed, not whitespace-cleaned.
		executeRealmAsync { realm -> realm.getGroup(outer.owner.id).emoji = builder.input!!.trimmed() }
	}
}
