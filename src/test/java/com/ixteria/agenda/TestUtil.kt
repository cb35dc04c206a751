package com.ixteria.agenda

import android.app.DatePickerDialog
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
import io.realm.RealmObject
import org.joda.time.DateTime
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Runs what is queued on the main looper (async Realm results, posted UI work). */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper for [ms] of clock time. */
fun pass(ms: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Runs the main looper for a second of clock time. */
fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

/** Runs the main looper for [ms] of clock time while the io threads finish their work. */
fun settle(ms: Int = 1000) = repeat(ms / 100) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

/** Robolectric draws no frames: the drawer's slide is stepped as frames would step it. */
fun frames(activity: MainActivity) = repeat(40) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    activity.findViewById<DrawerLayout>(R.id.drawer).computeScroll()
}

/** Starts App and MainActivity as the host does. */
fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

/** Starts MainActivity and dismisses the login dialog it shows. */
fun startWithoutLogin(): MainActivity =
    startMain().also { activity -> activity.supportFragmentManager.fragments.filterIsInstance<MyLoginDialog>().forEach { it.dismiss() } }

/** Opens the drawer from the toolbar and taps the entry with this title. */
fun openDrawerEntry(activity: MainActivity, title: String) {
    activity.findViewById<View>(R.id.menu).performClick()
    frames(activity)
    val menu = activity.findViewById<RecyclerView>(R.id.menuList)
    (0 until menu.childCount).map { menu.getChildAt(it) }.single { texts(it).contains(title) }.performClick()
    frames(activity)
}

/** Taps the toolbar's new-note button; gives the editor it opens. */
fun openNewNote(activity: MainActivity): NoteDialog {
    activity.findViewById<View>(R.id.note).performClick()
    pass()
    return activity.supportFragmentManager.fragments.filterIsInstance<NoteDialog>().last()
}

/** Every text of a view tree, shown or not. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The first view of the tree (depth first, the root included) that passes [test]. */
fun findView(view: View, test: (View) -> Boolean): View? {
    if (test(view)) return view
    if (view is ViewGroup) for (i in 0 until view.childCount) findView(view.getChildAt(i), test)?.let { return it }
    return null
}

/** The Notes tab's list. */
fun notesList(activity: MainActivity) = activity.getPage(0).view!!.findViewById<RecyclerView>(R.id.list)

/** The group screens open, oldest first. */
fun groupScreens(activity: MainActivity) = activity.supportFragmentManager.fragments.filterIsInstance<GroupDialog>()

/** A note made as the FAB makes it (NoteDialog.inst), then given its text and state. */
fun note(text: String, pinned: Boolean = false, due: DateTime? = null, checklist: Boolean = false, group: Group? = null): Note {
    Thread.sleep(2)
    val n = NoteDialog.inst(group = group).note
    executeRealm { n.contents.first()!!.text = text; n.isPinned = pinned; n.dueDate = due?.toDate(); n.isChecklist = checklist }
    idle()
    return n
}

/** Stores a note with this text, as a synced note would arrive. */
fun saveNote(text: String): Note {
    var note: Note? = null
    app.realm.executeTransaction { r ->
        note = r.createObject(Note::class.java, System.nanoTime()).apply {
            dateCreated = java.util.Date(); dateModified = dateCreated
            contents.add(r.createObject(Content::class.java, System.nanoTime()).apply { this.text = text })
        }
    }
    return note!!
}

/** Deletes every note, content, span, task and group (the stand-in's store outlives a test). */
fun deleteNotesAndGroups() = executeRealm { r ->
    listOf(Note::class.java, Content::class.java, Span::class.java, Task::class.java, Group::class.java)
        .forEach { c -> r.where(c as Class<RealmObject>).findAll().forEach { it.deleteFromRealm() } }
}

/** The rows on screen, in adapter order, as "header|card texts". */
fun rows(list: RecyclerView): List<String> {
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 20000)
    return (0 until list.childCount).map { list.getChildAt(it) }.sortedBy { list.getChildAdapterPosition(it) }
        .map { texts(it).filter { t -> t.isNotEmpty() }.joinToString("|") }
}

/** The row on screen (laid out as [rows] does) with a text that starts with [text], or that passes [matches]. */
fun rowOf(list: RecyclerView, text: String, matches: (String) -> Boolean = { it.startsWith(text) }): View {
    rows(list)
    return (0 until list.childCount).map { list.getChildAt(it) }.first { v -> texts(v).any(matches) }
}

/** The list of the latest popup window (a popup menu). */
fun popupList(): ListView = findView(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView) { it is ListView } as ListView

/** Clicks the item with this title in the latest popup window. */
fun clickPopupItem(title: String) {
    val list = popupList()
    val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == title }
    list.performItemClick(null, position, list.adapter.getItemId(position))
}

/** Taps the button, then the popup item with this title. */
fun pickFromPopup(button: View, title: String) {
    button.performClick()
    pass(100)
    clickPopupItem(title)
    idle()
}

/** Types [input] (if any) into the latest alert and taps its positive button. */
fun ok(input: String? = null) {
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    input?.let { dialog.findViewById<EditText>(R.id.input)!!.setText(it) }
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idle()
}

/** Sets the latest date picker to [day] and taps its positive button. */
fun pickDate(day: DateTime) {
    val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
    dialog.updateDate(day.year, day.monthOfYear - 1, day.dayOfMonth)
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
}

/** The text of the latest toast ("null" when none was shown). */
fun lastToast() = (ShadowToast.getLatestToast()?.view as? TextView)?.text.toString()

/** The free hours a planner day card shows. */
fun free(card: View) = card.findViewById<TextView>(R.id.available).text.toString()
