/*
 * Drives the notes tab of the main activity under Robolectric. Notes and groups are written
 * straight into Realm; then the list, the card popup menus and the search box are used as a user
 * would. Each test then reads back row strings or stored objects. In the expected row strings, a
 * bar follows the section header on the first card of each section only, and later cards in that
 * section show just their text.
 */
package com.ixteria.agenda

import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.AutoCompleteTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotesListTest {
    /** Taps the card's menu button and the item with this title in the popup. */
    private fun menu(l: RecyclerView, card: String, title: String) = pickFromPopup(rowOf(l, card).findViewById(R.id.menu), title)

    /**
     * Runs after every test so notes and groups made in one test never show up in the next test's
     * lists or counts.
     */
    @After
    fun clean() = deleteNotesAndGroups()

    @Test
    fun notesTabSectionsCardMenuAndSearch() {
        val a = startMain()
        val l = notesList(a)
        executeRealm { it.createObject(Group::class.java, milliTime()).name = "Work" }
        // findFirst returns the group just made, since clean() leaves no other group behind.
        val g = app.realm.where(Group::class.java).findFirst()!!
        note("pinned one", pinned = true)
        note("due tomorrow", due = today().plusDays(1))
        note("plain list", checklist = true)
        note("grouped note", group = g)
        note("plain note")
        // Joda numbers the days 1 to 7 from Monday. On a Sunday (7), tomorrow is Monday and falls
        // in the next week's section.
        val tomorrow = if (today().dayOfWeek == 7) "Due next week" else "Due this week"
        // The due line is cut off so the strings don't depend on the date. The grouped note
        // appears only as the count on its group's card.
        assertEquals(listOf("Pinned|pinned one", "$tomorrow|due tomorrow", "Notes|plain note", "Checklists|plain list", "Groups|📂 Work\n1 note"),
                     rows(l).map { it.substringBefore("\nDue on") })

        menu(l, "plain note", "Pin")
        assertEquals(listOf("Pinned|pinned one", "plain note"), rows(l).take(2))
        menu(l, "plain note", "Trash")
        assertFalse(rows(l).any { it.contains("plain note") })

        // Search lists matches in any case, untrashed first; a pick opens where the note is listed
        val atv = a.findViewById<AutoCompleteTextView>(R.id.search)
        fun search(text: String, pick: Int): List<String> {
            atv.requestFocus()
            atv.setText(text)
            val adapter = atv.adapter as SearchAdapter
            // Filtering finishes later, so this waits up to 51 rounds of 20 ms until the adapter
            // reports this text as filtered.
            for (i in 0..50) { idle(); Thread.sleep(20); if (adapter.filterStr == text) break }
            val found = (0 until adapter.count).map { texts(adapter.getView(it, null, a.findViewById(R.id.toolbar))).first() }
            atv.onItemClickListener.onItemClick(null, null, pick, 0)
            idle()
            return found
        }
        assertEquals(listOf("plain list"), search("PLAIN L", 0))
        // The trashed plain note still matches but comes after the untrashed one. Picking index 0
        // opens the grouped note's group screen.
        assertEquals(listOf("grouped note", "plain note"), search("Note", 0))
        assertEquals(g.id, groupScreens(a).single().group!!.id)
        search("note", 1)
        // Index 1 is the trashed note. Its screen has menuPos 4, the same value
        // colourAndDeleteCascade passes to GroupDialog.inst.
        assertEquals(4, groupScreens(a).last().menuPos)
        assertEquals(listOf("plain note"), rows(groupScreens(a).last().view!!.findViewById(R.id.list)))
    }

    @Test
    fun sectionsAroundWeekBoundaries() {
        val a = startMain()
        val adapter = (a.getPage(0) as NoteFragment).noteAdapter
        // The coming Sunday. If today is Wednesday (3), 7 - 3 adds 4 days; if today is Sunday, it
        // is today.
        val sunday = today().plusDays(7 - today().dayOfWeek)
        val notes = listOf(note("w1", due = today()), note("w2", due = sunday.withTime(23, 0, 0, 0)), note("w3", due = sunday.plusDays(1)),
                           note("w4", due = sunday.plusDays(7).withTime(23, 0, 0, 0)), note("w5", due = sunday.plusDays(8)), note("w6", due = today().minusDays(1)))
        val at = notes.map { n -> adapter.sections.indexOfFirst { s -> s.any { (it as? Note)?.id == n.id } } }
        // A due time of Sunday 23:00 still sorts with today. The next Monday starts the following
        // section, the day after next week's Sunday lands at index 5, and yesterday lands at 6.
        // indexOfFirst gives -1 for a note that is in no section.
        assertEquals(listOf(1, 1, 2, 2, 5, 6), at)
        // A changed due date moves the card without reopening the tab
        executeRealm { notes[5].dueDate = null }
        idle()
        assertTrue(rows(notesList(a)).contains("Notes|w6"))
    }

    @Test
    fun colourAndDeleteCascade() {
        val a = startMain()
        val l = notesList(a)
        val n = note("limit note")
        note("other note")
        menu(l, "limit note", "Colour")
        ok()
        val colour = n.color!!
        val card = rowOf(l, "limit note").findViewById<View>(R.id.card).background as StateListDrawable
        assertEquals(colour, ((card.current as RippleDrawable).getDrawable(0) as GradientDrawable).color!!.defaultColor)

        // A task and a span tied to the note give the permanent delete something to cascade into.
        executeRealm { r ->
            r.createObject(Task::class.java, milliTime()).apply { note = n; date = today().toDate() }
            n.contents.first()!!.spans.add(r.createObject(Span::class.java, milliTime()))
        }
        // Held before deleting so its isValid can still be checked after the object is gone.
        val content = n.contents.first()!!
        menu(l, "limit note", "Trash")
        // Opens the screen for menuPos 4 with no group, where the trashed note's card is listed.
        val trash = GroupDialog.inst(null, 4).apply { showWithAnimation(a, l) }
        idle()
        menu(trash.view!!.findViewById(R.id.list), "limit note", "Delete forever")
        ok()
        assertFalse(n.isValid || content.isValid)
        assertEquals(0, app.realm.where(Task::class.java).count())
        assertEquals(0, app.realm.where(Span::class.java).count())
    }
}
