/*
 * Runs once a row view has been looked up: it reads the view from the shared ref, then either
 * retypes the item at pos when its text field has a selection, or inserts insertText there as a
 * new item of the given type.
 */
package com.ixteria.agenda

import android.view.View
import kotlin.jvm.internal.Ref

private class ChangeOrInsertAfterLocate(
    private val helper: NoteDialogAdapter.Helper,
    private val v: Ref.ObjectRef<Any?>,
    private val pos: Int,
    private val type: Int,
    private val insertText: CharSequence
) : () -> Unit {

    override fun invoke() {

        // The ref stays null when the row was not laid out, so the error is reported and nothing
        // is changed.
        if (v.element == null) {

            processCaughtError(NullPointerException("View not found after scrolling"))

            return
        }

        val text = (v.element!! as View).findViewById<MyEditText>(R.id.content)

        val content = helper.adapter.contents[pos]

        if (text.hasSelection()) {

            helper.adapter.u.changeItemType(
                position = pos,
                c = content,
                type = if (content.type != type) type else 0,
                resetIndent = false
            )
        } else {

            helper.adapter.u.insertItem(
                position = pos,
                insertText = insertText,
                type = type
            )
        }
    }
}
