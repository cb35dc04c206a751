/*
 * Tests the Planner tab, a list of day cards where adapter position n is the day n days after
 * today. Each test starts the app through openPlanner and writes notes, tasks and schedules into
 * Realm with the helpers below. It then uses card popups, the overflow menu or long clicks, and
 * checks card texts, title colours, toasts and stored dates. A card view has to be fetched through
 * card, which scrolls the position into view and lays it out. menu waits for the work its item
 * starts before any result is read.
 */
package com.ixteria.agenda

import android.content.DialogInterface
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.util.TimerTask

@RunWith(RobolectricTestRunner::class)
class PlannerTest {
    /**
     * Midnight of the day the test instance is built. Every card position and date below is
     * counted from it.
     */
    private val today = DateTime().withTimeAtStartOfDay()
    private val red get() = app.getColor(R.color.red)
    private val plain get() = app.getColor(R.color.colorText)

    /** Starts the app with the given weekdays off, closes the login dialog and shows the Planner tab. */
    private fun openPlanner(daysOff: Set<String> = setOf()): PlannerFragment {
        // Written before the activity starts. The set holds weekday numbers as strings, in the
        // form dayOfWeek.toString() gives them.
        app.getPref().edit().putStringSet(app.getString(R.string.daysOffKey), daysOff).apply()
        val act = startWithoutLogin()
        act.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        settle()
        return act.getPage(1) as PlannerFragment
    }

    /** The day card at [pos] days from today. */
    private fun card(planner: PlannerFragment, pos: Int): View {
        planner.list.scrollToPosition(pos)
        settle()
        // findViewHolderForAdapterPosition returns null for a position that isn't laid out, so the
        // scroll and settle have to come first.
        return planner.list.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /**
     * Returns the title's text colour, not its text; the day-off test compares it with red and
     * plain.
     */
    private fun title(card: View) = card.findViewById<TextView>(R.id.title).currentTextColor

    /** A note or task row of a card, found by the text it shows. */
    private fun row(card: View, text: String) = findView(card.findViewById(R.id.taskList)) { it.id == R.id.mainLayout && texts(it).contains(text) }!!

    /** Clicks [view] and picks [item] from the popup menu the app shows for it. */
    private fun menu(view: View, item: String) {
        view.performClick()
        settle()
        clickPopupItem(item)
        Thread.sleep(200) // io work started by the item is done before the next frame
        settle()
    }

    private fun cardMenu(card: View, item: String) = menu(card.findViewById(R.id.layout1), item)

    /**
     * The note's content takes id + 1, so callers leave that id free: note 200 uses 201, and its
     * tasks start at 202.
     */
    private fun note(id: Long, text: String, due: DateTime) = executeRealm {
        it.createObject(Note::class.java, id).apply {
            dateCreated = today.toDate(); dateModified = dateCreated; dueDate = due.toDate()
            contents.add(it.createObject(Content::class.java, id + 1).apply { this.text = text })
        }
    }

    private fun task(id: Long, noteId: Long, day: DateTime, hours: Double) = executeRealm {
        // getNote(noteId) has to find a note already written, so note is called before task.
        it.createObject(Task::class.java, id).apply { date = day.toDate(); note = it.getNote(noteId); duration = hours }
    }

    /** The stand-in's store outlives a test: drop what the planner counts. */
    @After
    fun cleanUp() = executeRealm { r ->
        listOf(Schedule::class.java, Task::class.java, DateItem::class.java).forEach { c -> r.where(c).findAll().forEach { it.deleteFromRealm() } }
    }

    @Test
    fun noteDueTomorrowGetsATaskThatTakesFreeHours() {
        val planner = openPlanner()
        // Position 1 is tomorrow, so a note made from this card's menu is due on that day.
        cardMenu(card(planner, 1), "New note")
        val editor = planner.activity!!.supportFragmentManager.fragments.filterIsInstance<NoteDialog>().single()
        (findView(editor.view!!.findViewById(R.id.contents)) { it is MyEditText } as MyEditText).setText("Plan trip")
        editor.view!!.findViewById<View>(R.id.close).performClick()
        settle()
        assertTrue(texts(card(planner, 1)).containsAll(listOf("Due this day:", "Plan trip ")))

        // Typing part of the note's title and picking the first suggestion adds a task for that
        // note on this day.
        card(planner, 1).findViewById<AutoCompleteTextView>(R.id.addTask).run {
            setText("Plan")
            settle()
            onItemClickListener.onItemClick(null, null, 0, 0)
        }
        settle()
        // The new task has no duration yet, so all 24 hours stay free.
        assertEquals("24h free", free(card(planner, 1)))
        val duration = row(card(planner, 1), "Plan trip").findViewById<EditText>(R.id.duration)
        duration.requestFocus()
        settle(3000) // the list scrolls the focused field into view
        duration.setText("2")
        // The card is read only after 0 goes out on keyboardObservable; at that point 24 - 2
        // leaves 22 hours free.
        keyboardObservable.onNext(0)
        settle()
        assertEquals("22h free", free(card(planner, 1)))
        assertTrue(texts(card(planner, 1)).contains("2 hours allocated"))
    }

    @Test
    fun freeHoursCountTheDaysSchedulesAndTasks() {
        val planner = openPlanner()
        val day = today.plusDays(2)
        note(200L, "Exam", day)
        task(202L, 200L, day, 1.5)
        task(203L, 200L, day.plusDays(1), 4.0)
        // The 8-hour schedule is set with no day, and it counts on both days checked below.
        executeRealm {
            it.createObject(Schedule::class.java, 204L).apply { title = "Sleep"; duration = 8.0 }
        }
        settle()
        // Day 2: 24 - 8 - 1.5 = 14.5, shown as 14h : 30m. Day 3: 24 - 8 - 4 = 12.
        assertEquals("14h : 30m free", free(card(planner, 2)))
        assertEquals("12h free", free(card(planner, 3)))
        // 1.5 hours on this day plus 4.0 on the next make 5.5.
        assertTrue(texts(card(planner, 2)).contains("5.5 hours allocated")) // all of the note's tasks
    }

    @Test
    fun dayOffIsAMarkedDateOrAWeekdayOffAndSelectedDaysSwitchTogether() {
        // The weekday of day 3 is set as off, so card 3's title is red while card 2's stays plain.
        val planner = openPlanner(setOf(today.plusDays(3).dayOfWeek.toString()))
        assertEquals(red, title(card(planner, 3)))
        assertEquals(plain, title(card(planner, 2)))

        cardMenu(card(planner, 2), "Mark as day-off")
        assertEquals(red, title(card(planner, 2)))
        cardMenu(card(planner, 2), "Unmark as day-off")
        assertEquals(plain, title(card(planner, 2)))

        val overflow = planner.activity!!.findViewById<View>(R.id.overflow)
        // Long clicks start select mode and select days 4 and 5. Day-off from the overflow then
        // marks both and ends select mode.
        card(planner, 4).findViewById<View>(R.id.layout1).performLongClick()
        card(planner, 5).findViewById<View>(R.id.layout1).performLongClick()
        menu(overflow, "Day-off")
        assertFalse(planner.plannerAdapter.selectionManager.isSelectMode)
        assertEquals(listOf(red, red), listOf(title(card(planner, 4)), title(card(planner, 5))))
        // the first selected day already off: the selection is unmarked
        card(planner, 5).findViewById<View>(R.id.layout1).performLongClick()
        card(planner, 6).findViewById<View>(R.id.layout1).performLongClick()
        menu(overflow, "Day-off")
        // Day 4 stays off from before. Day 6 was never off, so unmarking leaves it plain.
        assertEquals(listOf(red, plain, plain), listOf(title(card(planner, 4)), title(card(planner, 5)), title(card(planner, 6))))

        card(planner, 6).findViewById<View>(R.id.layout1).performLongClick()
        // The back press leaves select mode and clears card 6's selected state.
        planner.activity!!.onBackPressed()
        settle()
        assertFalse(planner.plannerAdapter.selectionManager.isSelectMode)
        assertFalse(card(planner, 6).findViewById<View>(R.id.layout1).isSelected)
    }

    @Test
    fun aTaskMovesOnlyUpToItsNotesDueDate() {
        val planner = openPlanner()
        note(300L, "Thesis", today.plusDays(3))
        task(302L, 300L, today.plusDays(2), 1.0)
        settle()
        // The task is on day 2 and its note is due on day 3. Moving the task to day 4 is refused,
        // and its stored date stays day 2.
        menu(row(card(planner, 2), "Thesis"), "Move to date")
        pickDate(today.plusDays(4))
        settle()
        assertEquals("Task must not be later than the due date of the note.", lastToast())
        assertEquals(today.plusDays(2).toDate(), app.realm.getTask(302L).date)

        menu(row(card(planner, 2), "Thesis"), "Move to date")
        // Day 1 is before the due date, so the task moves from card 2 to card 1.
        pickDate(today.plusDays(1))
        settle()
        assertFalse(texts(card(planner, 2)).contains("Thesis"))
        assertTrue(texts(card(planner, 1)).contains("Thesis"))

        menu(row(card(planner, 1), "Thesis"), "Delete")
        assertEquals("Task is deleted", lastToast())
        assertFalse(texts(card(planner, 1)).contains("Thesis"))
    }

    @Test
    fun onlyPaidUsersColourADay() {
        var planner = openPlanner()
        cardMenu(card(planner, 9), "Colour")
        assertEquals("This is a premium feature.", lastToast())
        assertEquals(null, getDateItem(app.realm, today.plusDays(9)))

        // The purchase list is shared across tests, so it is emptied in finally even when an
        // assertion fails.
        BillingClient.OWNED_PURCHASES.add(Purchase("onekeep.premium"))
        try {
            // openPlanner starts the app again, this time with the purchase already listed.
            planner = openPlanner()
            cardMenu(card(planner, 9), "Colour")
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            settle()
            // Pressing the positive button at once stores white in the DateItem for day 9.
            assertEquals(app.getColor(R.color.white), getDateItem(app.realm, today.plusDays(9))!!.color)
        } finally {
            BillingClient.OWNED_PURCHASES.clear()
        }
    }

    @Test
    fun jumpStartsThePlannerAtThePickedDate() {
        val planner = openPlanner()
        val overflow = planner.activity!!.findViewById<View>(R.id.overflow)
        menu(overflow, "Jump to date")
        // Today is already the start date, so this pick only shows a toast.
        pickDate(today)
        settle()
        assertEquals("Already set to that date", lastToast())
        // Kept so the adapter replaced by the jump can be checked afterwards for released
        // subscriptions and timer.
        val first = planner.plannerAdapter
        menu(overflow, "Jump to date")
        val date = today.plusDays(10)
        pickDate(date)
        settle()
        assertEquals(date, planner.plannerAdapter.startDate)
        // the planner it replaced lets go of its subscriptions and its timer
        assertEquals(0, first.disposables.size())
        // java.util.Timer throws from schedule once it is cancelled, so a failure here shows the
        // old timer was cancelled.
        assertTrue(runCatching { first.timer.schedule(object : TimerTask() { override fun run() {} }, 60000L) }.isFailure)
        // Card 0 now shows the picked date: first the full date, then the short weekday with the
        // day of the month.
        assertEquals(listOf(date.toString("MMM d, yyyy"), "${date.dayOfWeek().asShortText} (${date.dayOfMonth})"), texts(card(planner, 0)).take(2))
    }
}
