/*
 * Saves the open note when its dialog is done. A blank note is deleted instead, and the user is
 * told it was empty. Otherwise, inside executeRealmAsync, blank content items are deleted and
 * counts of the rest are logged. The checklist flag, group, due date, due time and pinned state
 * are then copied from the dialog only where they differ. Any such change, or any removed item,
 * stamps dateModified. Every save of a non-blank note appends the current time in milliseconds to
 * accessDates.
 */
package com.ixteria.agenda

internal class NoteSaveAction(private val helper: NoteDialogAdapter.Helper) : () -> Unit {
    override fun invoke() {
        val id = helper.adapter.noteDialog.note.id
        if (helper.isBlank()) {
            executeRealmAsync {
                getNote(it, id).delete()
            }
            feedback(helper.adapter.activity, "Note is empty")
            return
        }
        val noteDialog = helper.adapter.noteDialog
        executeRealmAsync { r ->
            val note = getNote(r, id)
            val toRemove = ArrayList<Content>()
            var characterCount = 0
            var itemCount = 0
            var normalCount = 0
            var bulletCount = 0
            var numberCount = 0
            var todoCount = 0
            var normalPriorityCount = 0
            var lowPriorityCount = 0
            var modified = false
            // Blank items are only collected here and deleted after the loop, so the list is not
            // changed while it is being iterated.
            for (item in note.contents) {
                if (item.text.isBlank()) {
                    if (!modified) {
                        modified = true
                    }
                    toRemove.add(item)
                } else {
                    characterCount += item.text.length
                    ++itemCount
                    when (item.type) {
                        1 -> ++todoCount
                        2 -> ++bulletCount
                        3 -> ++numberCount
                        else -> normalCount++
                    }
                    // Any priority other than 0 counts as normal.
                    if (item.priority != 0) ++normalPriorityCount else ++lowPriorityCount
                }
            }
            for (staleContent in toRemove) {
                staleContent.delete()
            }
            logEvent("Note stats",
                    "Contents: $itemCount, Characters: $characterCount, Todos: $todoCount, Numbers: $numberCount, Bullets: $bulletCount, Normals: $normalCount, Low-prios: $lowPriorityCount, Normal-prios: $normalPriorityCount")
            // One content item of type 1 is enough to mark the note as a checklist.
            val isTodoList = note.contents.any { it.type == 1 }
            if (isTodoList != note.isChecklist) {
                note.isChecklist = isTodoList
                modified = true
            }
            // A null groupId in the dialog clears the note's group, and a note with no group
            // compares as null.
            if (note.group?.id != noteDialog.groupId) {
                note.group = noteDialog.groupId?.let { getGroup(r, it) }
                modified = true
            }
            if (note.dueDate != noteDialog.dueDate?.toDate()) {
                note.dueDate = noteDialog.dueDate?.toDate()
                modified = true
            }
            if (note.dueTime != noteDialog.dueTime) {
                note.dueTime = noteDialog.dueTime
                modified = true
            }

            if (note.isPinned != noteDialog.isPinned) {
                note.isPinned = noteDialog.isPinned
                modified = true
            }
            if (modified) {
                note.dateModified = now().toDate()
            }
            // accessDates is a comma-separated list. An empty value takes the first stamp bare and
            // later stamps get a leading comma, so '' becomes 't1' and then 't1,t2'.
            note.accessDates = note.accessDates + (if (note.accessDates.isBlank()) "" else ",") + now().millis
        }
    }
}
