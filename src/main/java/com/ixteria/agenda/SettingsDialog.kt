/*
 * Builds a bottom-sheet dialog that hosts SettingsFragment in its fragment container, wires the
 * close button to dismiss it and hides the overflow button.
 */
package com.ixteria.agenda

import android.support.v7.widget.AppCompatImageButton
import android.support.v7.widget.AppCompatTextView
import android.view.View

class SettingsDialog : MyBottomSheetFragment() {

    override fun initView(v: View) {
        val fragment = SettingsFragment()
        // The fragment gets its back reference before the commit, since settingsDialog is
        // lateinit.
        fragment.settingsDialog = this
        childFragmentManager.beginTransaction().add(R.id.fragment, fragment).commit()
        v.findViewById<AppCompatImageButton>(R.id.close).setOnClickBorderless {
            dismiss()
        }
        v.findViewById<AppCompatImageButton>(R.id.overflow).visibility = View.INVISIBLE
        v.findViewById<AppCompatTextView>(R.id.titleDialog).text = "Settings"
    }

    override fun getLayoutId(): Int
        = R.layout.settings_dialog

    override fun showKeyboardInitial(): Boolean = false

    companion object {
        fun inst(): SettingsDialog = SettingsDialog()
    }

}
