/*
 * Clears the checked state on every item and notifies the adapter only for rows that were checked.
 */
package com.ixteria.agenda

internal class PromptUncheckAllAction(private val helper: NoteDialogAdapter.Helper) : () -> Unit {
    override fun invoke() {
        helper.adapter.contents.forEachIndexed { i, item ->
            if (item.isChecked) {
                item.isChecked = false
                helper.adapter.notifyItemChanged(i)
            }
        }
    }
}
