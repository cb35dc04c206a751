package com.ixteria.agenda

import android.content.DialogInterface
import android.os.Looper
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import io.realm.RealmObject
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class GroupScreenTest {
    private fun list(a: MainActivity) = a.getPage(0).view!!.findViewById<RecyclerView>(R.id.list)

    private fun note(text: String, group: Group? = null): Note {
        Thread.sleep(2)
        val n = NoteDialog.inst(group = group).note
        executeRealm { n.contents.first()!!.text = text }
        idle()
        return n
    }

    private fun rows(l: RecyclerView): List<String> {
        l.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        l.layout(0, 0, 1080, 20000)
        return (0 until l.childCount).map { l.getChildAt(it) }.sortedBy { l.getChildAdapterPosition(it) }
            .map { texts(it).filter { t -> t.isNotEmpty() }.joinToString("|") }
    }

    private fun row(l: RecyclerView, text: String): View {
        rows(l)
        return (0 until l.childCount).map { l.getChildAt(it) }.first { v -> texts(v).any { it.contains(text) } }
    }

    /** Taps the button, then the popup item with this title. */
    private fun pick(button: View, title: String) {
        button.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        val lv = popup as? ListView ?: (popup as ViewGroup).getChildAt(0) as ListView
        lv.performItemClick(null, (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString() == title }, 0)
        idle()
    }

    private fun ok(input: String? = null) {
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        input?.let { d.findViewById<EditText>(R.id.input)!!.setText(it) }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Lets the drawer's slide run its frames. */
    private fun settle(a: MainActivity) = repeat(40) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        a.findViewById<DrawerLayout>(R.id.drawer).computeScroll()
    }

    /** Opens the drawer from the toolbar and taps an entry. */
    private fun drawer(a: MainActivity, entry: String): GroupDialog {
        a.findViewById<View>(R.id.menu).performClick()
        settle(a)
        row(a.findViewById(R.id.menuList), entry).performClick()
        settle(a)
        idle()
        assertFalse(a.findViewById<DrawerLayout>(R.id.drawer).isDrawerOpen(android.view.Gravity.START))
        return a.supportFragmentManager.fragments.filterIsInstance<GroupDialog>().last()
    }

    private fun screens(a: MainActivity) = a.supportFragmentManager.fragments.filterIsInstance<GroupDialog>()

    @After
    fun clean() = executeRealm { r ->
        listOf(Note::class.java, Content::class.java, Span::class.java, Task::class.java, Group::class.java)
            .forEach { c -> r.where(c as Class<RealmObject>).findAll().forEach { it.deleteFromRealm() } }
    }

    @Test
    fun groupScreenRenameAndTrashRestore() {
        val a = startMain()
        val l = list(a)
        pick(a.findViewById(R.id.overflow), "Create group")
        ok("Books")
        val g = app.realm.where(Group::class.java).findFirst()!!
        note("moby dick", g)
        row(l, "Books").findViewById<View>(R.id.card).performClick()
        idle()
        val screen = screens(a).single()
        val title = screen.view!!.findViewById<TextView>(R.id.titleDialog)
        assertEquals("📂 Books", title.text.toString())
        assertEquals(listOf("Notes|moby dick"), rows(screen.view!!.findViewById(R.id.list)))
        pick(row(l, "Books").findViewById(R.id.menu), "Rename")
        ok("  Old    Books ")
        assertEquals("📂 Old Books", title.text.toString())
        for (i in 0..50) if (g.accessDates.isEmpty()) { Thread.sleep(20); idle() }
        assertTrue(g.accessDates.matches(Regex("\\d+")))

        // Back leaves selection, not the screen
        val sl = screen.view!!.findViewById<RecyclerView>(R.id.list)
        row(sl, "moby dick").findViewById<View>(R.id.card).performLongClick()
        screen.dialog!!.onBackPressed()
        idle()
        assertFalse(screen.noteAdapter.selectionManager.isSelectMode || row(sl, "moby dick").findViewById<View>(R.id.card).isSelected)
        assertTrue(screen.dialog!!.isShowing)

        pick(row(sl, "moby dick").findViewById(R.id.menu), "Trash")
        assertEquals(listOf<String>(), rows(sl))
        val trash = drawer(a, "Trash")
        assertEquals("Trash", trash.view!!.findViewById<TextView>(R.id.titleDialog).text.toString())
        val tl = trash.view!!.findViewById<RecyclerView>(R.id.list)
        pick(row(tl, "moby dick").findViewById(R.id.menu), "Restore")
        assertEquals(listOf<String>(), rows(tl))
        assertEquals(listOf("Notes|moby dick"), rows(sl))
    }

    @Test
    fun deleteGroupKeepsNotesAndDoneTrashOrder() {
        val a = startMain()
        val l = list(a)
        Thread.sleep(2)
        executeRealm { it.createObject(Group::class.java, milliTime()).name = "Old" }
        val g = app.realm.where(Group::class.java).findFirst()!!
        val n = note("kept", g)
        pick(row(l, "Old").findViewById(R.id.menu), "Delete group")
        ok()
        assertFalse(g.isValid)
        assertNull(n.group)
        assertTrue(rows(l).contains("Notes|kept"))

        val x = listOf(note("first"), note("second"), note("third"))
        executeRealm {
            x.forEachIndexed { i, it -> it.isDone = true; it.dateDone = Date(1000L * listOf(2, 3, 1)[i]) }
            x[0].isTrashed = true; x[0].dateTrashed = Date(1000)
            x[2].isTrashed = true; x[2].dateTrashed = Date(2000)
        }
        assertEquals(listOf("second"), rows(drawer(a, "Done").view!!.findViewById(R.id.list)))
        screens(a).forEach { it.dismiss() }
        idle()
        note("fourth").let { f -> executeRealm { f.isTrashed = true; f.dateTrashed = Date(1500) } }
        assertEquals(listOf("third", "fourth", "first"), rows(drawer(a, "Trash").view!!.findViewById(R.id.list)))
    }
}
