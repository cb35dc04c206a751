/*
 * Bottom sheet that shows the events_dialog layout and opens without showing the keyboard.
 */
package com.ixteria.agenda

import android.view.View

class EventsDialog: MyBottomSheetFragment() {
    override fun getLayoutId(): Int = R.layout.events_dialog
    override fun showKeyboardInitial() = false

    override fun initView(v: View) {

    }
}
