/*
 * Dialog button handler that asynchronously saves the builder's trimmed input as the emoji of the
 * owner's group.
 */
package com.ixteria.agenda

import android.content.DialogInterface

internal class GroupEmojiSaveListener(private val outer: MenuItemHandler, private val builder: MyAlertBuilder) : DialogInterface.OnClickListener {
	override fun onClick(dialog: DialogInterface, which: Int) {
		executeRealmAsync { realm -> realm.getGroup(outer.owner.id).emoji = builder.input!!.trimmed() }
	}
}
