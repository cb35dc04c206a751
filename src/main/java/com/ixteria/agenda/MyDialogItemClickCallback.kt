/*
 * Turns a lambda that takes the clicked item index into a dialog click listener.
 */
package com.ixteria.agenda

import android.content.DialogInterface

class MyDialogItemClickCallback(var c: (item: Int ) -> Unit ) : DialogInterface.OnClickListener {

	override fun onClick( di: DialogInterface?, item: Int) {
		c.invoke( item )
	}

}
