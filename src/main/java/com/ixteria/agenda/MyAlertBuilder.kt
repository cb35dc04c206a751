/*
 * Alert dialog builder with a custom title view and an optional text input. The button setters
 * only record a label and a listener. show() passes each button with a non-blank label to the base
 * builder, wrapped so that the keyboard is hidden after the click when there is an input. show()
 * also sets the input view as the dialog content and then asks for the keyboard.
 */
package com.ixteria.agenda

import android.content.DialogInterface
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText
import kotlinx.android.synthetic.main.my_alert_title.view.*
import kotlinx.android.synthetic.main.p_input.view.*

class MyAlertBuilder( activity: FragmentActivity, withInput: Boolean, text: String, hint: String, withCancel: Boolean ) : AlertDialog.Builder( activity ) {
	var activity = activity
	// setPositiveButton stores this and the wrapper built in show() runs it. When it is null, a
	// click only does the keyboard handling.
	var onPositive: DialogInterface.OnClickListener? = null
	var onNegative: DialogInterface.OnClickListener? = null
	// A blank label keeps the button out of the dialog.
	var positiveStr: CharSequence = ""
	var negativeStr: CharSequence = ""
	// This is non-null only when the builder was made with withInput. show() adds the input view
	// and handles the keyboard only when it is non-null.
	var input: EditText? = null

	lateinit var titleView: View
	private var inputView: View? = null


	init {
		if( withInput ) {
			val v = activity.inflate( R.layout.p_input )
			inputView = v
			input     = v.input
			v.input.hint = hint

			v.input.setText( text )
			v.input.setSelectAllOnFocus( true )
			// All of a non-blank starting text is selected, so typing replaces it. Blank text is
			// left unselected.
			if( text.isNotBlank() )
				v.input.selectAll()
		}

		titleView = activity.inflate( R.layout.my_alert_title )
		setCustomTitle( titleView )

		if( withCancel ) {
			// This goes through this class's override, so the Cancel button is only added in
			// show().
			setNegativeButton( "Cancel", null )
		}

	}


	override fun setTitle( titleId: Int): AlertDialog.Builder {
		titleView.alertTitle.text = stringRes( titleId )
		return this
	}


	override fun setTitle( title: CharSequence? ): AlertDialog.Builder {
		titleView.alertTitle.text = title
		return this
	}


	// This does not call the base setter. The label and listener wait until show().
	override fun setPositiveButton( text: CharSequence, onPositive: DialogInterface.OnClickListener? ): AlertDialog.Builder {
		this.onPositive = onPositive
		this.positiveStr = text
		return this
	}


	override fun setNegativeButton( text: CharSequence, onNegative: DialogInterface.OnClickListener? ): AlertDialog.Builder {
		this.onNegative = onNegative
		this.negativeStr = text
		return this
	}


	override fun setNegativeButton(textId: Int, listener: DialogInterface.OnClickListener?): AlertDialog.Builder {
		return setNegativeButton( stringRes( textId ), listener )
	}


	override fun setPositiveButton(textId: Int, listener: DialogInterface.OnClickListener?): AlertDialog.Builder {
		return setPositiveButton( stringRes( textId ), listener )
	}


	override fun show(): AlertDialog {
		if( !positiveStr.isBlank() )
			super.setPositiveButton( positiveStr, { d, i ->
				onPositive?.onClick( d, i )
				input?.let{ hideKeyboard( activity, it )}
			})

		if( !negativeStr.isBlank() )
			super.setNegativeButton( negativeStr, { d, i ->
				onNegative?.onClick( d, i )
				input?.let{ hideKeyboard( activity, it )}
			})

		if( input != null )
			setView( inputView )

		val d = super.show()

		// The keyboard is requested only after the dialog is showing with its input view in place.
		input?.let{ showKeyboard( it, true )}

		return d
	}

}
