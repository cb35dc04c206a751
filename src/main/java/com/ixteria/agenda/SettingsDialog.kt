package com.ixteria.agenda

import android.support.v7.widget.AppCompatImageButton
import android.support.v7.widget.AppCompatTextView
import android.view.View

class SettingsDialog : MyBottomSheetFragment() {

    override fun initView(v: View) {
        val fragment = SettingsFragment()
        // settingsDialog is lateinit and reading it unset throws, so it is set before the fragment
        // is attached.
        fragment.settingsDialog = this
        childFragmentManager.a().a(R.id.fragment, fragment).c()
        view.findViewById<AppCompatImageButton>(R.id.close).setOnClickBorderless {
            dismiss()
        }
        // INVISIBLE rather than GONE, so the button keeps its space in the layout.
        view.findViewById<AppCompatImageButton>(R.id.overflow).visibility = View.INVISIBLE
        view.findViewById<AppCompatTextView>(R.id.titleDialog).text = "Settings"
    }

    override val layoutId: Int
        get() = R.layout.settings_dialog

    override fun showKeyboardInitial(): Boolean = false

    companion object {
        fun inst(): SettingsDialog = SettingsDialog()
    }

}
