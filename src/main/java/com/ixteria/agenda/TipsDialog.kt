/*
 * Bottom sheet that shows TipsAdapter in a list titled "Tips", with a close button that dismisses
 * it.
 */
package com.ixteria.agenda

import android.view.View
import kotlinx.android.synthetic.main.my_list_dialog.view.*

class TipsDialog: MyBottomSheetFragment() {

    override fun showKeyboardInitial(): Boolean {
        return false
    }

    override fun getLayoutId() = R.layout.my_list_dialog

    override fun initView(ctx: View) {
        ctx.list.setMyAdapter(TipsAdapter(activity!!))
        ctx.titleDialog.text = "Tips"
        ctx.close.setOnClickBorderless {
            dismiss()
        }
        // INVISIBLE hides the overflow button but, unlike GONE, keeps its space in the layout.
        ctx.overflow.visibility = View.INVISIBLE
    }
}
