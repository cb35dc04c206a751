/*
 * Bottom sheet from test_dialog_bottom. initView removes the contents list from its parent and
 * adds two inflated pages to the flipper ViewSwitcher, the first forced to 1000 dp high. It then
 * calls showKeyboard(true), while showKeyboardInitial returns false.
 */
package com.ixteria.agenda

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ViewSwitcher

class TestBottomSheet : MyBottomSheetFragment() {


    override fun getLayoutId() = R.layout.test_dialog_bottom

    override fun initView(v: View) {
        val list = v.findViewById<RecyclerView>(R.id.contents)
        (list.parent as ViewGroup).removeView(v.findViewById<RecyclerView>(R.id.contents))

        val listView = inflate(this, R.layout.note_dialog_p1, v.findViewById<ViewSwitcher>(R.id.flipper))
        listView.setHeightDp(1000)
        v.findViewById<ViewSwitcher>(R.id.flipper).addView(listView)

        v.findViewById<ViewSwitcher>(R.id.flipper).addView(inflate(this, R.layout.note_dialog_p2, v.findViewById<ViewSwitcher>(R.id.flipper)))


        v.showKeyboard(true)
    }


    override fun showKeyboardInitial() = false

}
