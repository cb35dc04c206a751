/*
 * Sorts the items by a chain of keys and refreshes the adapter. It then rewrites the note's stored
 * order in a Realm transaction, so storage matches the list on screen.
 */
package com.ixteria.agenda

internal class PromptRearrangeAction(private val helper: NoteDialogAdapter.Helper) : () -> Unit {

    override fun invoke() {

        // Each item gets the current list before the sort keys read c.root.
        helper.adapter.contents.forEach { c -> c.list = helper.adapter.contents }

        helper.adapter.contents = helper.adapter.contents.sortedWith(

            compareBy<Content> { c -> if (c.root.type != 1 && c.indent == 0) 0 else 1 }.thenBy { c ->

                when {
                    // Within a group, checked items sort last, after priority-0 items, which come
                    // after items with a type-5 span.
                    c.root.isChecked -> 4
                    c.root.priority == 0 -> 3
                    c.root.spans.any { s -> s.type == 5 } -> 2
                    else -> 1
                }
            }.thenBy { c: Content ->

                val hash = c.root.text.indexOf('#')

                // Text after the last-position-free '#' is the sort tag; missing or multi-word tags sort last
                if (hash != -1 && hash != c.root.text.lastIndex) {

                    val tag = c.root.text.substring(hash + 1, c.root.text.length).trim()

                    // Upper-casing puts letter tags ahead of the lowercase "z" fallback, e.g. "Buy
                    // #home" sorts as "HOME", while "Do #a b" sorts as "z".
                    if (tag.any { ch -> ch.isWhitespace() }) "z" else tag.toUpperCase()

                } else "z"

            }.thenBy { c -> if (c.root.spans.any { s -> s.type == 0 }) 0 else 1 }
        ).toArrayList()

        helper.adapter.notifyDataSetChanged()

        val note = helper.adapter.noteDialog.note

        executeRealm {

            // The clear and the re-add happen in one transaction, so the stored list is replaced
            // in the new order.
            note.contents.clear()
            note.contents.addAll(
                helper.adapter.contents.map { c -> c.contentManaged } as List<Content>
            )
        }
    }
}
