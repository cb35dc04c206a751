/*
 * Tests multi-selection on the Notes list. A long click starts selection and plain clicks add
 * cards. Toolbar overflow actions (move to group, mark as done, pin, combine) then act on the
 * selected notes. Notes come from the note() helper, and rows() lays the list out at a fixed size
 * to read it as header|text strings. The trash and combine listeners are also called directly with
 * explicit id lists. Every note and group is deleted after each test.
 */
package com.ixteria.agenda

import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SelectionTest {
    /**
     * Rows are matched by the start of their text. The card view inside the row is what takes the
     * clicks and carries the selected state.
     */
    private fun card(l: RecyclerView, text: String): View = rowOf(l, text).findViewById(R.id.card)

    /** Taps the toolbar overflow, then the popup item with this title. */
    private fun overflow(a: MainActivity, title: String) = pickFromPopup(a.findViewById(R.id.overflow), title)

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @After
    fun clean() = deleteNotesAndGroups()

    @Test
    fun selectMoveToNewGroupThenDone() {
        val a = startMain()
        val l = notesList(a)
        listOf("alpha", "beta", "gamma", "delta").forEach { note(it) }
        overflow(a, "Create group")
        // The extra spaces in this name are gone from the group row checked below, which shows
        // "Trip plans".
        ok("  Trip   plans ")
        card(l, "alpha").performLongClick()
        card(l, "beta").performClick()
        assertTrue(card(l, "alpha").isSelected && card(l, "beta").isSelected)
        overflow(a, "Move to group")
        // Picks position 1 of the list dialog. The row check below shows that both selected notes
        // end up in Trip plans.
        dialog().listView.performItemClick(null, 1, 0)
        ok()
        // Moved notes leave the Notes section, the group row reports its note count, and the
        // action clears selection from the remaining cards.
        assertEquals(listOf("Notes|gamma", "delta", "Groups|📂 Trip plans\n2 notes"), rows(l))
        assertFalse(card(l, "gamma").isSelected)

        card(l, "gamma").performLongClick()
        card(l, "delta").performClick()
        overflow(a, "Mark as done")
        ok()
        assertEquals(listOf("Groups|📂 Trip plans\n2 notes"), rows(l))
        // The screen opened by GroupDialog.inst(null, 3) lists the two notes marked done. The rows
        // are sorted because only membership is checked.
        val done = GroupDialog.inst(null, 3).apply { showWithAnimation(a, a.findViewById(R.id.viewPager)) }
        idle()
        assertEquals(listOf("delta", "gamma"), rows(done.view!!.findViewById(R.id.list)).sorted())
    }

    @Test
    fun pinDirectionTrashDateCombineAndBack() {
        val a = startMain()
        val l = notesList(a)
        val p = note("pinned", pinned = true)
        val u = note("unpinned")
        // The first selected note decides: pinned first unpins both
        card(l, "pinned").performLongClick()
        card(l, "unpinned").performClick()
        overflow(a, "Pin")
        ok()
        assertFalse(p.isPinned || u.isPinned)
        card(l, "unpinned").performLongClick()
        card(l, "pinned").performClick()
        overflow(a, "Pin")
        ok()
        assertTrue(p.isPinned && u.isPinned)

        // Back leaves selection and keeps the activity
        card(l, "pinned").performLongClick()
        // Back ends selection mode without finishing the activity.
        a.onBackPressed()
        idle()
        assertFalse((a.getPage(0) as NoteFragment).noteAdapter.selectionManager.isSelectMode)
        assertFalse(card(l, "pinned").isSelected || a.isFinishing)

        // Trash keeps an earlier trash date
        val helper = (a.getPage(0) as NoteFragment).noteAdapter.u
        val early = Date(1000)
        executeRealm { p.isTrashed = true; p.dateTrashed = early }
        // The listener gets the ids directly. p was already trashed and keeps its date of 1000 ms,
        // while u gets a current, later date.
        BatchTrashListener(helper, arrayListOf(p.id, u.id)).onClick(dialog(), 0)
        idle()
        assertEquals(early, p.dateTrashed)
        assertTrue(u.isTrashed && u.dateTrashed!!.time > 1000)

        // Combine: no group makes one, one group is reused, several merge into a new one
        executeRealm { p.isTrashed = false; u.isTrashed = false }
        val n3 = note("third")
        card(l, "pinned").performLongClick()
        card(l, "unpinned").performClick()
        overflow(a, "Combine into a group")
        // A blank name gives "New Group", and that group's screen opens.
        ok(" ")
        val g0 = p.group!!
        assertEquals("New Group", g0.name)
        assertEquals(g0.id, u.group!!.id)
        assertTrue(a.supportFragmentManager.fragments.filterIsInstance<GroupDialog>().single().group!!.id == g0.id)

        fun combine(ids: ArrayList<Long>, name: String) {
            val b = a.alert(true, name)
            b.show()
            // The alert built with the name is handed to the listener, and its onClick runs at
            // once against the latest dialog.
            CombineNotesOrGroupsAsSingleGroupListener(helper, b, ids).onClick(dialog(), 0)
            idle()
        }
        // With one group selected, that group is reused and renamed rather than replaced.
        combine(arrayListOf(g0.id), "Reused")
        assertEquals("Reused", g0.name)
        Thread.sleep(2)
        executeRealm { n3.group = it.createObject(Group::class.java, milliTime()) }
        val g1 = n3.group!!
        combine(arrayListOf(g0.id, g1.id), "Merged")
        // Merging several groups deletes both old groups and leaves a single group, Merged, that
        // holds all three notes.
        assertFalse(g0.isValid || g1.isValid)
        assertEquals(listOf("Merged"), app.realm.where(Group::class.java).findAll().map { it.name })
        assertTrue(listOf(p, u, n3).all { it.group!!.name == "Merged" })
    }
}
