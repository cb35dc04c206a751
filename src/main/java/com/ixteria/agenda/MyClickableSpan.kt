/*
 * Turns a lambda into a ClickableSpan and passes it the clicked widget.
 */
package com.ixteria.agenda

import android.text.style.ClickableSpan
import android.view.View

class MyClickableSpan( val onClick: (v: View?) -> Unit ) : ClickableSpan() {
	override fun onClick( widget: View?) {
		onClick.invoke( widget )
	}
}
