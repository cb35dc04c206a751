/*
 * Base dialog fragment that builds a titleless dialog with a transparent window background and
 * fills it with the layout from getLayoutId. After the activity is created, setAdjustResize gets
 * the dialog and showKeyboardInitial, and then initView gets the inflated view. setTitle fills in
 * a title and makes the close button dismiss the dialog. Destroying the view hides the keyboard.
 */
package com.ixteria.agenda

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AppCompatDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageButton
import android.widget.TextView

abstract class MyDialogFragment : AppCompatDialogFragment() {


	abstract fun getLayoutId(): Int
	abstract fun initView( view: View )
	abstract fun showKeyboardInitial(): Boolean


	final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		super.onCreateView( inflater, container, savedInstanceState )
		return inflate( getLayoutId(), container )
	}


	final override fun onActivityCreated( savedInstanceState: Bundle? ) {
		super.onActivityCreated(savedInstanceState)
		setAdjustResize( dialog, showKeyboardInitial() )
		// view is the one onCreateView returned, and !! throws if that was null.
		initView( view!! )
	}


	final override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		// This must come before super.onCreateDialog, which builds the dialog with whatever style
		// is set at that point.
		setStyle( DialogFragment.STYLE_NO_TITLE, R.style.Dialog )
		return super.onCreateDialog(savedInstanceState).apply {
			window?.let {
				it.setBackgroundDrawable( ColorDrawable( Color.TRANSPARENT ))
				it.requestFeature( Window.FEATURE_NO_TITLE )
				it.attributes.windowAnimations = R.style.Dialog
			}
			setCanceledOnTouchOutside( true )
		}
	}


	fun setTitle( title: String, v: View ){
		// The view must contain both titleDialog and close. If either is missing, the lookup gives
		// null and the lines below throw.
		val titleDialog = v.findViewById<TextView>( R.id.titleDialog )
		val close = v.findViewById<ImageButton>( R.id.close )
		titleDialog.text = title

		close.setOnClickBorderless{ dismiss() }
	}



	override fun onDestroyView() {
		super.onDestroyView()
		hideKeyboard( activity )
	}


}
