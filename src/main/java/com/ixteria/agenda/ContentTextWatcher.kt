/*
 * Watches one content row's edit field. Text is copied into the item only while the field has
 * focus. After each change, a check is posted 5 ms later and replaces any pending one, so a burst
 * of edits is handled once. When the burst's net change is exactly one character and the text
 * holds a newline, newlineInserted either splits the row at the first newline or turns a blank
 * non-plain row into a plain one.
 */
package com.ixteria.agenda

import android.text.Editable
import android.text.TextWatcher

class ContentTextWatcher(private val parent: NoteDialogAdapter.BindContent) : TextWatcher {
    override fun afterTextChanged(s: Editable) {}
    var runnable: Runnable? = null
    var beforeText: CharSequence? = null
    /**
     * beforeTextChanged sums inserted minus removed characters into this value. Typing one newline
     * gives 1, so it splits the row, while a two-character paste gives 2 and is not split.
     */
    var netChange = 0
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        val contentT = parent.itemView.find<MyEditText>(R.id.content)
        if (contentT.hasFocus()) {
            parent.item.text = s.toString()
        }
        runnable?.let { contentT.removeCallbacks(it) }
        runnable = Runnable {
            runnable = null
            beforeText = null
            // A single typed newline splits the item at that position
            if (netChange == 1) {
                val index = s.indexOf('\n')
                if (index != -1) {
                    newlineInserted(s, index)
                }
            }
            netChange = 0
        }
        runnable?.also { parent.itemView.find<MyEditText>(R.id.content).postDelayed(it, 5) }

    }

    fun newlineInserted(text: CharSequence, index: Int) {
        // Rows of type 0 keep their newlines as ordinary text.
        if (parent.item.type == 0) {
            return
        }
        val contentT = parent.itemView.find<MyEditText>(R.id.content)
        val contentText = contentT.text
        // A blank row that gets a newline is emptied and changed to type 0 instead of being split.
        if (contentText.isBlank()) {
            parent.itemView.find<MyEditText>(R.id.content).setText("")
            parent.item.text = ""
            parent.adapter.u.changeItemType(parent.holder.layoutPosition, parent.item, 0, true)
            return
        } else {
            // For 'abc\n', where the newline is last, the row keeps 'abc' and an empty item of the
            // same type is inserted. For 'ab\ncd', the row keeps 'ab' and 'cd' is passed to
            // insertItem.
            val isNewLineLast = index == text.lastIndex
            val nonNewlineText = when (isNewLineLast) {
                true -> text.trim()
                else -> text.subSequence(0, index)
            }
            parent.itemView.find<MyEditText>(R.id.content).setText(nonNewlineText)
            parent.item.text = nonNewlineText.toString()
            parent.adapter.u.insertItem(parent.holder.layoutPosition, when (isNewLineLast) {
                true -> ""
                else -> text.subSequence(index + 1, text.length)
            }, parent.item.type)
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        netChange += (after - count)
        if (beforeText == null) {
            beforeText = s
        }
    }
}
