/*
 * Turns every item into type 1 in two passes, first in memory and then in one Realm transaction,
 * and ends with a full adapter refresh. A multi-line type-0 paragraph is replaced by one new item
 * per non-blank line, each with a fresh id and the paragraph's indent. Every other item keeps its
 * managed record and only has its type changed.
 */
package com.ixteria.agenda

/* Change all paragraphs to checkboxes */
internal class PromptAddCheckboxesAction(private val helper: NoteDialogAdapter.Helper) : () -> Unit {
    override fun invoke() {
        // The loop walks a copy because it removes and inserts items in the live list.
        val items = helper.adapter.contents.toArrayList()
        // Index into the live list, which moves ahead by the number of lines inserted: for [A =
        // "x\ny", B], x goes to 0, y goes to 1, and B is then at 2.
        var position = 0
        // New ids are consecutive values starting from the current millisecond time.
        var id = milliTime()
        items.forEach { c ->

            val tokens = c.text.trim().split('\n')

            // A single-line paragraph changes its type in place below, like the other types.
            if (c.type == 0 && tokens.size > 1) {

                helper.adapter.contents.removeAt(position)

                tokens.forEach { t ->

                    if (t.isBlank()) {

                        // Blank lines are skipped, so position does not advance for them.
                        return@forEach
                    }

                    helper.adapter.contents.add(position++,

                        Content().apply {

                            this.id = id++
                            text = t.trim()
                            type = 1
                            indent = c.indent
                        }
                    )
                }

                // The split paragraph's own stored record is deleted, since the new line items
                // replace it.
                c.deleteManaged()

                return@forEach
            }

            if (c.type != 1) {

                val contentManaged = c.contentManaged
                // The managed record is detached while the type changes and is reattached
                // afterwards, and the Realm block below writes the stored type.
                c.contentManaged = null
                c.type = 1
                c.contentManaged = contentManaged
            }

            position++
        }

        executeRealm {

            // i tracks each item's index, which is used as the stored position for new records.
            var i = -1

            helper.adapter.contents.forEach { c ->

                i++

                if (c.contentManaged != null) {

                    c.contentManaged!!.type = c.type

                    return@forEach
                }

                // Only the new line items reach this point, because they have no managed record
                // yet.
                c.createManaged(helper.adapter.noteDialog.note, i, c.id, it)
                c.contentManaged!!.text = c.text
                c.contentManaged!!.type = c.type
                c.contentManaged!!.indent = c.indent
            }
        }

        helper.adapter.notifyDataSetChanged()
    }
}
