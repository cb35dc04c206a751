/*
 * Merges one content row into the row above it. The text above is trimmed, this row's text is
 * appended, the cursor is placed at the join, and this row is removed. previousView must already
 * be filled, as ContentRestoreRunnable does.
 */
package com.ixteria.agenda

import android.text.TextUtils
import android.view.View
import kotlin.jvm.internal.Ref

internal class ContentMergeRunnable(private val join: NoteDialogAdapter.ContentJoin, private val previousView: Ref.ObjectRef<View?>, private val layoutPos: Int) : () -> Unit {
    override fun invoke() {
        // Without the row above, the error is reported and the list scrolls to this row and
        // focuses it, leaving both rows unchanged.
        if (previousView.element == null) {
            NullPointerException("Item view not found").processCaughtError()
            join.bind.adapter.manager.scrollToPosition(layoutPos)
            join.bind.itemView.find<MyEditText>(R.id.content).focus()
            return
        }
        val previousT = previousView.element!!.find<MyEditText>(R.id.content)
        previousT.showKeyboard()
        val previousLength = previousT.text.trim().length
        previousT.setText(TextUtils.concat(previousT.text.trim(), join.bind.itemView.find<MyEditText>(R.id.content).text))
        // previousLength counts only the trimmed earlier text, so the cursor lands where the
        // appended text begins.
        previousT.setSelection(previousLength)
        join.bind.adapter.u.removeItem(layoutPos)
    }
}
