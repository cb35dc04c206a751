/*
 * EditText that lets a caller intercept backspace, whether it comes from a hardware key or from a
 * soft keyboard. The key listener set by setOnBackspaceAndBeforeTextChanged and the wrapped input
 * connection both call onBackspace on a DEL key-down. When onBackspace returns true, the normal
 * deletion is skipped. The companion field event, shared by all instances, remembers the last DEL
 * event acted on. If that same event reaches the other path, it is cleared there rather than
 * triggering onBackspace a second time.
 */
package com.ixteria.agenda

import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.text.Editable
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper

class MyEditText : AppCompatEditText {
	companion object {
		/**
		 * This holds the last DEL key-down passed to onBackspace until the same event object is
		 * seen again.
		 */
		var event: KeyEvent? = null
	}

	var onBackspace: (()->Boolean)? = null
	var status: MyEditTextStatus? = null
	/**
	 * A selection to restore when the field next gains focus; null when there is none.
	 */
	var savedSelectionStart: Int? = null
	var savedSelectionEnd: Int? = null


	constructor(context: Context) : super(context)
	constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
	constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)


	/**
	 * An EditText holds an Editable once constructed; while it is being constructed the text is
	 * still null, and an empty one stands for it.
	 */
	override fun getText(): Editable = super.getText() ?: SpannableStringBuilder()


	override fun onCreateInputConnection( outAttrs: EditorInfo): InputConnection? {
		// With mutable set to true, the wrapper's target can later be swapped through setTarget.
		return MyInputConnection(super.onCreateInputConnection(outAttrs), true)
	}


	fun setOnBackspaceAndBeforeTextChanged( onBackspace: () -> Boolean ){
		this.onBackspace = onBackspace
		// This replaces any key listener previously set on this view.
		setOnKeyListener { _, _, event ->
			if( event.action != KeyEvent.ACTION_DOWN ) return@setOnKeyListener false
			if( event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DEL ){
				if( event == MyEditText.event ){
					MyEditText.event = null
				}
				else {
					MyEditText.event = event
					if( onBackspace() )
						// Returning true consumes the key, so no character is deleted.
						return@setOnKeyListener true
				}
			}
			return@setOnKeyListener false
		}
	}


	private inner class MyInputConnection : InputConnectionWrapper {

		constructor( target: InputConnection, mutable: Boolean ) : super( target, mutable )

		override fun sendKeyEvent(event: KeyEvent): Boolean {
			if( event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DEL ){
				if( event == MyEditText.event ){
					MyEditText.event = null
				}
				else {
					MyEditText.event = event
					// If onBackspace is unset or returns false, the event continues to the wrapped
					// connection and deletes normally.
					if( this@MyEditText.onBackspace?.invoke() == true )
						return true
				}
			}
			return super.sendKeyEvent(event)
		}


		override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
			// a single-character backward delete is treated as a backspace key press
			return if( beforeLength == 1 && afterLength == 0 ){
				sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
				&& sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
			}
			else super.deleteSurroundingText(beforeLength, afterLength)
		}


	}


}
