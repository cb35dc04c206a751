/*
 * Dialog button handler that asynchronously saves the builder's input, trimmed and
 * whitespace-cleaned, as the owner group's name.
 */
package com.ixteria.agenda

import android.content.DialogInterface

internal class GroupNameSaveListener(private val outer: MenuItemHandler, private val builder: MyAlertBuilder) : DialogInterface.OnClickListener {
	override fun onClick(dialog: DialogInterface, which: Int) {
		executeRealmAsync { realm -> realm.getGroup(outer.owner.id).name = builder.input!!.trimmed().cleanUpWhiteSpaces() }
	}
}
