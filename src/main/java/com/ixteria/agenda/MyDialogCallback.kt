/*
 * Turns a no-argument lambda into a dialog click listener that ignores which dialog and button
 * were clicked.
 */
package com.ixteria.agenda

import android.content.DialogInterface

class MyDialogCallback(var c: () -> Unit ) : DialogInterface.OnClickListener {

	override fun onClick( di: DialogInterface?, which: Int) {
		c.invoke()
	}

}
