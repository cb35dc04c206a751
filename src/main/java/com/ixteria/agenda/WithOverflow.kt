/*
 * Wires an overflow view to a popup menu: implementers give the menu resource id and optional id
 * arrays, and handle the item clicked.
 */
package com.ixteria.agenda

import android.support.v4.app.FragmentActivity
import android.view.MenuItem
import android.view.View

interface WithOverflow {

	fun getMenuId(): Int
	fun getExIds(): IntArray? = null
	fun getInIds(): IntArray? = null
	fun initOverflow(activity: FragmentActivity, overflow: View) {
		overflow.setOnClick({ showMenu(overflow, getMenuId(), { onOverflowItemClicked(it) }, getExIds(), getInIds()) }, true)
	}

	fun onOverflowItemClicked(item: MenuItem)
}
