/*
 * Base fragment whose view comes from inflating layoutId into the container. After the host
 * activity is created, that same view goes to initView, where subclasses wire it up.
 */
package com.ixteria.agenda

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

abstract class MyFragment : Fragment() {

	abstract val layoutId: Int
	abstract fun initView( view: View )


	/**
	 * This is final, so subclasses supply only layoutId and initView.
	 */
	final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		super.onCreateView( inflater, container, savedInstanceState )
		return inflate( layoutId, container )
	}


	final override fun onActivityCreated( savedInstanceState: Bundle? ) {
		super.onActivityCreated(savedInstanceState)
		// view is the one onCreateView returned, and !! throws if that was null.
		initView( view!! )
	}


}
