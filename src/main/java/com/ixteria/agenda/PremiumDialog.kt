/*
 * Bottom sheet that shows the premium comparison list through PremiumAdapter, with a title, a
 * close button that dismisses it, and the overflow button hidden.
 */
package com.ixteria.agenda

import android.support.v7.widget.AppCompatImageButton
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.view.View

class PremiumDialog : MyBottomSheetFragment(){

    override fun getLayoutId(): Int = R.layout.my_list_dialog

    override fun showKeyboardInitial(): Boolean = false

    override fun initView(v: View) {
        // Requires the fragment to be attached to an activity when initView runs.
        v.findViewById<RecyclerView>(R.id.list).setMyAdapter(PremiumAdapter(activity!!))

        v.findViewById<AppCompatTextView>(R.id.titleDialog).text = "Onekeep Premium"

        v.findViewById<AppCompatImageButton>(R.id.close).setOnClickBorderless {
            dismiss()
        }

        v.findViewById<AppCompatImageButton>(R.id.overflow).invisible()
    }
}
