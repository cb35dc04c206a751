/*
 * Sets every item's priority to 1, notifying the adapter only for rows whose priority actually
 * changed.
 */
package com.ixteria.agenda

internal class PromptResetPriorityAction(private val helper: NoteDialogAdapter.Helper) : () -> Unit {
    override fun invoke() {

        helper.adapter.contents.forEachIndexed { i, c ->

            if (c.priority != 1) {

                c.priority = 1

                helper.adapter.notifyItemChanged(i)
            }
        }
    }
}
