/*
 * Drives the note editor dialog of the main activity under Robolectric: typing into rows,
 * formatting buttons, Enter and Backspace in list items, due date, group and pin, the overflow and
 * row menus, and what is kept when the editor closes. Helpers reach rows by adapter position in
 * the contents RecyclerView and call pass() after each action, so posted work and layout run
 * before the next step. Most tests close the editor and read the Note back from Realm by id,
 * comparing row texts, types, spans and flags; others assert on the adapter's contents while the
 * dialog is open. The card helper scrolls the Notes list to reopen a saved note.
 */
package com.ixteria.agenda

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.support.v7.app.AlertDialog
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.text.style.ForegroundColorSpan
import android.widget.CheckBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NoteEditorTest {

    private fun list(d: NoteDialog) = d.view!!.findViewById<RecyclerView>(R.id.contents)

    /**
     * Only rows the RecyclerView has laid out have a view holder; the !! throws for a position
     * that is off screen or not yet added.
     */
    private fun row(d: NoteDialog, i: Int): MyEditText =
            list(d).findViewHolderForAdapterPosition(i)!!.itemView.findViewById(R.id.content)

    /** Types into a row as the keyboard does: the row has focus and the caret is at the end. */
    private fun type(d: NoteDialog, i: Int, s: String) {
        // Inserting "\n" through this helper is how the tests press Enter; pass(50) lets the
        // editor react, e.g. by splitting rows.
        val e = row(d, i)
        e.requestFocus()
        e.setSelection(e.text.length)
        e.text.insert(e.selectionStart, s)
        pass(50)
    }

    private fun click(d: NoteDialog, id: Int) {
        d.view!!.findViewById<View>(id).performClick()
        pass()
    }

    /** A tap through the button's gesture detector. */
    private fun tap(d: NoteDialog, id: Int) {
        val v = d.view!!.findViewById<View>(id)
        // Down and up share downTime t and come 50 ms apart at (1,1), well under the long-press
        // timeout, so the detector sees a tap.
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
        pass()
    }

    private fun close(d: NoteDialog) {
        click(d, R.id.close)
        // A second of passed time lets the dialog finish closing before tests read the saved note.
        pass(1000)
    }

    @Test
    fun newNoteIsWrittenSavedAndEdited() {
        val activity = startMain()
        val d = openNewNote(activity)
        val id = d.note.id
        type(d, 0, "Shopping list")
        // bold a selected word
        row(d, 0).setSelection(0, 8)
        tap(d, R.id.bold)
        // Check turns the note into a checklist with item row 1; "\n" after "Milk" adds row 2,
        // which bullet turns into type 2.
        click(d, R.id.check)
        type(d, 1, "Milk")
        type(d, 1, "\n")
        click(d, R.id.bullet)
        type(d, 2, "Bread")
        click(d, R.id.date)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months start at 0, so month 0 is January, matching DateTime(2030, 1, 15)
        // below, whose months start at 1.
        picker.updateDate(2030, 0, 15)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        pass()
        close(d)

        val note = getNote(app.realm, id)
        assertEquals(listOf("Shopping list", "Milk", "Bread"), note.contents.map { it.text })
        assertEquals(listOf(0, 1, 2), note.contents.map { it.type })
        assertEquals(listOf(0), note.contents[0].spans.map { it.type })
        assertEquals(0 to 8, note.contents[0].spans[0].start to note.contents[0].spans[0].end)
        assertTrue(note.isChecklist)
        assertEquals(org.joda.time.DateTime(2030, 1, 15, 0, 0).toDate(), note.dueDate)
        // the card shows the summary in its section of the Notes list; tapping it reopens the note
        val adapter = activity.supportFragmentManager.fragments.filterIsInstance<NoteFragment>().first().noteAdapter
        // The header's index picks the matching entry of sections, which must hold this note.
        assertTrue(adapter.sections[adapter.headers.indexOf("Due beyond next week")].any { (it as Note).id == id })
        card(activity, "Shopping list").performClick()
        pass()
        val e = activity.supportFragmentManager.fragments.filterIsInstance<NoteDialog>().last()
        assertEquals(id, e.note.id)
        assertEquals(listOf("Shopping list", "Milk", "Bread"), (0..2).map { row(e, it).text.toString() })
        assertEquals(1, row(e, 0).text.getSpans(0, 8, BoldSpan::class.java).size)
        // Appending to reopened row 1 gives "Milk 2l" after close, so edits to a saved note are
        // stored too.
        type(e, 1, " 2l")
        close(e)
        assertEquals("Milk 2l", getNote(app.realm, id).contents[1]!!.text)
    }

    @Test
    fun emptyNoteIsDeletedAndBlankItemsDropped() {
        val activity = startMain()
        val empty = openNewNote(activity)
        val emptyId = empty.note.id
        // Closing with nothing typed removes the note and toasts "Note is empty".
        close(empty)
        assertEquals(null, app.realm.findObj<Note>(emptyId))
        assertEquals("Note is empty", lastToast())

        val d = openNewNote(activity)
        type(d, 0, "Only line")
        // Check adds an empty item row; closing drops it, and with no items left the note is no
        // longer a checklist.
        click(d, R.id.check)
        close(d)
        val note = getNote(app.realm, d.note.id)
        assertEquals(listOf("Only line"), note.contents.map { it.text })
        assertFalse(note.isChecklist)
    }

    @Test
    fun formattingAndTitleBar() {
        val activity = startMain()
        val group = milliTime()
        executeRealm { it.createObject(Group::class.java, group).name = "Work" }
        val d = openNewNote(activity)
        type(d, 0, "Plan the week")
        // a long press on text colour picks the colour first, then colours the line
        val v = d.view!!.findViewById<View>(R.id.textColor)
        val t = SystemClock.uptimeMillis()
        // No ACTION_UP is sent; pass(1000) lets the long-press fire. "Plan the week" is 13
        // characters, so the single colour span is looked up over 0 to 13.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        pass(1000)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        pass()
        val span = row(d, 0).text.getSpans(0, 13, ForegroundColorSpan::class.java).single()
        assertEquals(App.textColorSpan, span.foregroundColor)
        // Center sets alignment 1 on row 0, but once the note is a checklist center is refused
        // with a toast.
        click(d, R.id.center)
        assertEquals(1, d.noteDialogAdapter!!.contents[0].alignment)
        click(d, R.id.check)
        click(d, R.id.center)
        assertEquals("Lists cannot be centered", lastToast())
        // a due time needs a due date
        click(d, R.id.time)
        assertEquals("You need to set the due date first before setting the due time.", lastToast())
        // Picks list item 1 of the group dialog; the final assertion expects it to be the Work
        // group created above.
        click(d, R.id.group)
        (ShadowDialog.getLatestDialog() as AlertDialog).run {
            listView.performItemClick(null, 1, 0)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        click(d, R.id.overflow)
        popupClick("Pin")
        close(d)
        val note = getNote(app.realm, d.note.id)
        assertEquals(group, note.group!!.id)
        assertTrue(note.isPinned)
        // The colour span is saved with type 4 and is the only span on the row.
        assertEquals(listOf(4), note.contents[0].spans.map { it.type })
    }

    @Test
    fun limitsRefusePastTen() {
        val activity = startMain()
        val id = milliTime()
        // Builds the note directly: a title row and ten bullet rows (type 2), each with a type 0
        // span over its first character; row and span ids run from id to id + 10.
        executeRealm { r ->
            val n = r.createObject(Note::class.java, id).apply { dateCreated = now().toDate(); dateModified = dateCreated }
            n.contents.add(r.createObject(Content::class.java, id).apply { text = "Limits" })
            for (i in 1..10) n.contents.add(r.createObject(Content::class.java, id + i).apply {
                text = "b$i"; type = 2
                spans.add(r.createObject(Span::class.java, id + i).apply { type = 0; end = 1 })
            })
        }
        pass()
        card(activity, "Limits").performClick()
        pass()
        val d = activity.supportFragmentManager.fragments.filterIsInstance<NoteDialog>().last()
        row(d, 0).requestFocus()
        // With ten bullets and ten bold spans present, another bullet is refused with limitMsg and
        // bold adds no span or row; number is still accepted, giving 12 rows with a type 3 row at
        // index 1.
        click(d, R.id.bullet)
        assertEquals(limitMsg, lastToast())
        tap(d, R.id.bold)
        assertEquals(11, d.noteDialogAdapter!!.contents.size)
        assertEquals(0, row(d, 0).text.getSpans(0, 6, BoldSpan::class.java).size)
        click(d, R.id.number)
        assertEquals(12, d.noteDialogAdapter!!.contents.size)
        assertEquals(3, d.noteDialogAdapter!!.contents[1].type)
    }

    @Test
    fun enterAndBackspaceInListItems() {
        val activity = startMain()
        val d = openNewNote(activity)
        type(d, 0, "Top")
        click(d, R.id.check)
        type(d, 1, "onetwo")
        // Enter inside the item splits it
        row(d, 1).setSelection(3)
        row(d, 1).text.insert(3, "\n")
        pass(50)
        assertEquals(listOf("Top", "one", "two"), d.noteDialogAdapter!!.contents.map { it.text })
        assertEquals(listOf(0, 1, 1), d.noteDialogAdapter!!.contents.map { it.type })
        // Enter at the end adds an empty item of the same type; Enter on it makes it text
        type(d, 2, "\n")
        assertEquals(listOf(0, 1, 1, 1), d.noteDialogAdapter!!.contents.map { it.type })
        type(d, 3, "\n")
        assertEquals(listOf(0, 1, 1, 0), d.noteDialogAdapter!!.contents.map { it.type })
        // Backspace at the start: outdent, then text, then merge with the item above
        row(d, 2).requestFocus()
        click(d, R.id.indent)
        assertEquals(1, d.noteDialogAdapter!!.contents[2].indent)
        backspace(d, 2)
        assertEquals(0, d.noteDialogAdapter!!.contents[2].indent)
        backspace(d, 2)
        assertEquals(0, d.noteDialogAdapter!!.contents[2].type)
        // The third backspace joins "two" onto "one"; the empty text row from the Enter steps is
        // not among the saved texts.
        backspace(d, 2)
        close(d)
        assertEquals(listOf("Top", "onetwo"), getNote(app.realm, d.note.id).contents.map { it.text })
    }

    @Test
    fun backKeyInATextRowClosesTheEditor() {
        val activity = startMain()
        val d = openNewNote(activity)
        type(d, 0, "Back closes")
        // Sends both down and up of the back key; the editor is expected to close and keep the
        // typed row.
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { d.dialog!!.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        pass(1000)
        assertTrue(activity.supportFragmentManager.fragments.none { it is NoteDialog })
        assertEquals(listOf("Back closes"), getNote(app.realm, d.note.id).contents.map { it.text })
    }

    private fun backspace(d: NoteDialog, i: Int) {
        val e = row(d, i)
        e.requestFocus()
        e.setSelection(0)
        // Only ACTION_DOWN is sent, with the caret at 0, so the key acts at the row's start.
        e.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        pass()
    }

    @Test
    fun overflowAndRowMenus() {
        val activity = startMain()
        val d = openNewNote(activity)
        type(d, 0, "Menus")
        click(d, R.id.check)
        type(d, 1, "done")
        type(d, 1, "\n")
        type(d, 2, "later")
        // Checks "done"; Rearrange then moves it below the unchecked "later".
        list(d).findViewHolderForAdapterPosition(1)!!.itemView.findViewById<CheckBox>(R.id.checked).performClick()
        // Low priority sets priority 0; Reset priority later brings every row back to 1.
        rowMenu(d, 2, "Low priority")
        assertEquals(0, d.noteDialogAdapter!!.contents[2].priority)
        menu(d, "Rearrange", "Rearrange")
        assertEquals(listOf("Menus", "later", "done"), d.noteDialogAdapter!!.contents.map { it.text })
        menu(d, "Uncheck all", "Uncheck")
        menu(d, "Reset priority", "Reset")
        // Read before closing, so the menu actions are expected to be stored already; the same
        // managed object later reflects the deletion made on close.
        val note = getNote(app.realm, d.note.id)
        assertEquals(listOf(false, false, false), note.contents.map { it.isChecked })
        assertEquals(listOf(1, 1, 1), note.contents.map { it.priority })
        // a one-line paragraph becomes a checkbox too
        menu(d, "Add checkboxes", "OK")
        assertEquals(listOf(1, 1, 1), d.noteDialogAdapter!!.contents.map { it.type })
        // Deletes row 1, "later", after confirming its AlertDialog.
        rowMenu(d, 1, "Delete")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        close(d)
        assertEquals(listOf("Menus", "done"), note.contents.map { it.text })
    }

    /** Picks an item of the overflow menu and confirms its prompt. */
    private fun menu(d: NoteDialog, title: String, confirm: String) {
        click(d, R.id.overflow)
        popupClick(title)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).let {
            assertEquals(confirm, it.text.toString())
            it.performClick()
        }
        pass()
    }

    private fun rowMenu(d: NoteDialog, i: Int, title: String) {
        list(d).findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.menu).performClick()
        pass()
        popupClick(title)
    }

    private fun popupClick(title: String) { clickPopupItem(title); pass() }

    /** The note's card in the Notes list, scrolled into view. */
    private fun card(activity: MainActivity, text: String): View {
        val notes = activity.supportFragmentManager.fragments.filterIsInstance<NoteFragment>().first().view!!.findViewById<RecyclerView>(R.id.list)
        // Scrolls to each position so that card gets laid out, and returns the first card whose
        // text starts with the given string; AssertionError when none matches.
        for (i in 0 until notes.adapter!!.itemCount) {
            notes.scrollToPosition(i)
            pass(50)
            findView(notes) { it.id == R.id.card && texts(it).any { t -> t.startsWith(text) } }?.let { return it }
        }
        throw AssertionError("no card $text")
    }
}
