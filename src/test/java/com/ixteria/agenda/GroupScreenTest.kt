/*
 * Drives the main activity under Robolectric to check group screens: creating, opening and
 * renaming a group, trashing a note and restoring it, deleting a group, and the order of the Done
 * and Trash lists. Each test creates its data in Realm, acts through views and popups, then checks
 * both the screens' rows and the Realm objects, which stay live. An @After hook runs cleanup
 * between tests. Screens are always read from the last group dialog opened.
 */
package com.ixteria.agenda

import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class GroupScreenTest {
    /**
     * Matches rows by substring, so the search text need not be the whole row text.
     */
    private fun row(l: RecyclerView, text: String) = rowOf(l, text) { it.contains(text) }

    /** Opens the drawer from the toolbar and taps an entry. */
    private fun drawer(a: MainActivity, entry: String): GroupDialog {
        a.findViewById<View>(R.id.menu).performClick()
        frames(a)
        row(a.findViewById(R.id.menuList), entry).performClick()
        frames(a)
        idle()
        // Picking an entry is expected to close the drawer; the newest group screen is then the
        // one this entry opened.
        assertFalse(a.findViewById<DrawerLayout>(R.id.drawer).isDrawerOpen(android.view.Gravity.START))
        return groupScreens(a).last()
    }

    @After
    fun clean() = deleteNotesAndGroups()

    @Test
    fun groupScreenRenameAndTrashRestore() {
        val a = startMain()
        val l = notesList(a)
        pickFromPopup(a.findViewById(R.id.overflow), "Create group")
        ok("Books")
        val g = app.realm.where(Group::class.java).findFirst()!!
        note("moby dick", group = g)
        // Tapping the group's card opens its screen; single() fails unless exactly one group
        // screen is open.
        row(l, "Books").findViewById<View>(R.id.card).performClick()
        idle()
        val screen = groupScreens(a).single()
        val title = screen.view!!.findViewById<TextView>(R.id.titleDialog)
        assertEquals("📂 Books", title.text.toString())
        assertEquals(listOf("Notes|moby dick"), rows(screen.view!!.findViewById(R.id.list)))
        pickFromPopup(row(l, "Books").findViewById(R.id.menu), "Rename")
        // Outer spaces and the run of inner spaces are expected to collapse to "Old Books", and
        // the open screen's title follows the rename.
        ok("  Old    Books ")
        assertEquals("📂 Old Books", title.text.toString())
        // Polls up to 51 times, 20 ms apart, for accessDates to be written, then expects it to
        // hold only digits.
        for (i in 0..50) if (g.accessDates.isEmpty()) { Thread.sleep(20); idle() }
        assertTrue(g.accessDates.matches(Regex("\\d+")))

        // Back leaves selection, not the screen
        val sl = screen.view!!.findViewById<RecyclerView>(R.id.list)
        row(sl, "moby dick").findViewById<View>(R.id.card).performLongClick()
        screen.dialog!!.onBackPressed()
        idle()
        assertFalse(screen.noteAdapter.selectionManager.isSelectMode || row(sl, "moby dick").findViewById<View>(R.id.card).isSelected)
        assertTrue(screen.dialog!!.isShowing)

        pickFromPopup(row(sl, "moby dick").findViewById(R.id.menu), "Trash")
        assertEquals(listOf<String>(), rows(sl))
        // The trashed note leaves the group screen; restoring it from Trash is expected to bring
        // it back to the still-open group screen.
        val trash = drawer(a, "Trash")
        assertEquals("Trash", trash.view!!.findViewById<TextView>(R.id.titleDialog).text.toString())
        val tl = trash.view!!.findViewById<RecyclerView>(R.id.list)
        pickFromPopup(row(tl, "moby dick").findViewById(R.id.menu), "Restore")
        assertEquals(listOf<String>(), rows(tl))
        assertEquals(listOf("Notes|moby dick"), rows(sl))
    }

    @Test
    fun deleteGroupKeepsNotesAndDoneTrashOrder() {
        val a = startMain()
        val l = notesList(a)
        Thread.sleep(2)
        executeRealm { it.createObject(Group::class.java, milliTime()).name = "Old" }
        val g = app.realm.where(Group::class.java).findFirst()!!
        val n = note("kept", group = g)
        pickFromPopup(row(l, "Old").findViewById(R.id.menu), "Delete group")
        ok()
        // Deleting the group invalidates the Group object but keeps its note, now with no group,
        // in the Notes list.
        assertFalse(g.isValid)
        assertNull(n.group)
        assertTrue(rows(l).contains("Notes|kept"))

        val x = listOf(note("first"), note("second"), note("third"))
        executeRealm {
            // dateDone is 2000, 3000 and 1000 ms for first, second and third; first and third are
            // trashed, so only second shows in Done.
            x.forEachIndexed { i, it -> it.isDone = true; it.dateDone = Date(1000L * listOf(2, 3, 1)[i]) }
            x[0].isTrashed = true; x[0].dateTrashed = Date(1000)
            x[2].isTrashed = true; x[2].dateTrashed = Date(2000)
        }
        assertEquals(listOf("second"), rows(drawer(a, "Done").view!!.findViewById(R.id.list)))
        // Closes the Done screen so the next drawer() call returns the new Trash screen.
        groupScreens(a).forEach { it.dismiss() }
        idle()
        note("fourth").let { f -> executeRealm { f.isTrashed = true; f.dateTrashed = Date(1500) } }
        // fourth is trashed at 1500, so Trash lists by newest dateTrashed: third (2000), fourth
        // (1500), first (1000).
        assertEquals(listOf("third", "fourth", "first"), rows(drawer(a, "Trash").view!!.findViewById(R.id.list)))
    }
}
