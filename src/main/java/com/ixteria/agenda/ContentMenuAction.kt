package com.ixteria.agenda

import android.support.v7.widget.AppCompatImageButton

internal class ContentMenuAction(private val parent: NoteDialogAdapter.BindContent, private val onPriorityChanged: () -> Unit) : () -> Unit {
    override fun invoke() {
        // The id array passed after the handler holds lowPrio when the priority is 0 and
        // normalPrio for any other value, so it names the entry that matches the current level.
        showMenu(parent.itemView.find<AppCompatImageButton>(R.id.menu), R.menu.content_item, {
            val title = it.title
            logEvent("Content item menu", title)
            when (it.itemId) {
                R.id.delete -> {
                        // The dialog quotes at most the first 40 characters, trimmed, and adds '
                        // ...' only when the text is longer. A 50-character item shows 40
                        // characters plus the ellipsis, while a 30-character item is shown whole.
                        parent.adapter.activity.alert().setTitle("Delete Item").setMessage("Delete '${parent.item.text.substring(0, Math.min(parent.item.text.length, 40)).trim()}${if (parent.item.text.length > 40) " ..." else ""}'?")
                        .setPositiveButton("Delete", MyDialogCallback {
                            // The row's position is read when Delete is pressed, not when the menu
                            // opened.
                            parent.adapter.u.removeItem(parent.holder.layoutPosition)
                        }).show()
                }
                R.id.lowPrio -> {
                    if (parent.item.type != 1) {
                        feedback(parent.adapter.activity, "This is for todo items only")
                        return@showMenu
                    }
                    parent.item.priority = 0
                    onPriorityChanged()
                }
                R.id.normalPrio -> {
                    if (parent.item.type != 1) {
                        feedback(parent.adapter.activity, "This is for todo items only")
                        return@showMenu
                    }
                    parent.item.priority = 1
                    onPriorityChanged()
                }
            }
        }, intArrayOf(if (parent.item.priority == 0) R.id.lowPrio else R.id.normalPrio), null)
    }
}
