/*
 * Realm transaction body that creates the managed record for c in the note, then copies its text,
 * type and indent into that record.
 */
package com.ixteria.agenda

import io.realm.Realm

internal class InsertItemRealmBlock(
    private val helper: NoteDialogAdapter.Helper,
    private val c: Content
) : (Realm) -> Unit {

    override fun invoke(r: Realm) = c.run {

        // The position comes from itemInserted, which must be set before this block runs.
        createManaged(helper.adapter.noteDialog.note, helper.adapter.itemInserted!!.pos, id, r)
        contentManaged!!.text = text
        contentManaged!!.type = type
        contentManaged!!.indent = indent
    }
}
