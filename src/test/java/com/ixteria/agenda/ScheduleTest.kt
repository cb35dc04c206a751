/*
 * Tests the Schedule dialog from the drawer and its effect on the planner's day cards. A Schedule
 * in Realm has a duration in hours, weekday flags, an enabled state and a hol flag. The tests
 * create schedules through the dialog or directly in Realm, then read each card's "Nh free" label
 * to see which schedules count on which day. Days off are written to preferences before
 * MainActivity starts. Every Schedule is deleted after each test so that one test's rows do not
 * reach the next.
 */
package com.ixteria.agenda

import android.content.DialogInterface
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScheduleTest {
    /**
     * Midnight of today, taken once when the test instance is built, and used to work out weekday
     * offsets for the cards.
     */
    private val today = DateTime().withTimeAtStartOfDay()

    /** Clicks [view] and picks [item] from the popup menu the app shows for it. */
    private fun menu(view: View, item: String) {
        view.performClick()
        settle()
        clickPopupItem(item)
        settle()
    }

    private fun start(daysOff: Set<String> = setOf("6", "7")): MainActivity {
        // Days off are stored as weekday-number strings under daysOffKey. The default of "6" and
        // "7" is Saturday and Sunday in Joda numbering, where Monday is 1.
        app.getPref().edit().putStringSet(app.getString(R.string.daysOffKey), daysOff).apply()
        return startWithoutLogin()
    }

    /** The drawer's Schedule entry. */
    private fun openSchedules(act: MainActivity): ScheduleDialog {
        openDrawerEntry(act, "Schedule")
        settle()
        return act.supportFragmentManager.fragments.filterIsInstance<ScheduleDialog>().single()
    }

    /**
     * A row is found by its title field, and single() fails if that title is missing or repeated.
     */
    private fun row(dialog: ScheduleDialog, title: String) = (0 until dialog.scheduleAdapter.recyclerView.childCount)
            .map { dialog.scheduleAdapter.recyclerView.getChildAt(it) }.single { it.findViewById<EditText>(R.id.title).text.toString() == title }

    private fun close(dialog: ScheduleDialog) {
        dialog.view!!.findViewById<View>(R.id.close).performClick()
        settle()
    }

    /** The planner's day card [pos] days from today. */
    private fun card(act: MainActivity, pos: Int): View {
        // The pager is switched to the planner page first, because its list is read from page 1.
        act.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        val list = (act.getPage(1) as PlannerFragment).list
        list.scrollToPosition(pos)
        settle()
        // Scrolling and then settling lets the holder at pos be bound before it is looked up.
        return list.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    @After
    fun cleanUp() = executeRealm { r -> r.where(Schedule::class.java).findAll().forEach { it.deleteFromRealm() } }

    @Test
    fun aScheduleForMondaysTakesItsHoursOffNextMondaysCard() {
        val act = start()
        val dialog = openSchedules(act)
        assertEquals("Daily Schedules", dialog.view!!.findViewById<TextView>(R.id.titleDialog).text)
        menu(dialog.view!!.findViewById(R.id.overflow), "Add activity")
        val row = row(dialog, "New activity")
        assertEquals("#1", row.findViewById<TextView>(R.id.nbr).text)
        row.findViewById<EditText>(R.id.title).run { requestFocus(); setText("Reading") }
        row.findViewById<EditText>(R.id.duration).run { requestFocus(); setText("3") }
        // Clicking the day toggles from Tuesday to Sunday leaves the row counting only on Monday,
        // as the two card checks below show.
        listOf(R.id.tue, R.id.wed, R.id.thu, R.id.fri, R.id.sat, R.id.sun).forEach { row.findViewById<View>(it).performClick() }
        close(dialog)

        // Joda weekdays run from 1 (Monday) to 7, so 8 - dayOfWeek is the offset to the next
        // Monday. On a Wednesday (3) it is 5, and on a Monday it is 7, a week ahead rather than
        // today.
        val monday = 8 - today.dayOfWeek
        // 24 hours less the 3-hour Reading activity gives 21h free, while Tuesday loses nothing.
        assertEquals("21h free", free(card(act, monday)))
        assertEquals("24h free", free(card(act, monday + 1)))
        menu(card(act, monday).findViewById(R.id.layout1), "Daily activities")
        val shown = texts((ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView)
        // The day's activities are listed as title, en dash, and hours.
        assertTrue(shown.toString(), shown.contains("Reading \u2013 3 hours"))
    }

    @Test
    fun onlyActiveSchedulesCountAndOnADayOffOnlyThoseForDaysOff() {
        // The day two ahead is made the only day off, so card 1 is a working day and card 2 is a
        // day off.
        val dayOff = today.plusDays(2)
        val act = start(setOf(dayOff.dayOfWeek.toString()))
        executeRealm {
            it.createObject(Schedule::class.java, 1L).apply { title = "Work"; duration = 8.0; hol = false }
            it.createObject(Schedule::class.java, 2L).apply {
                title = "Chores"; duration = 2.0; mon = false; tue = false; wed = false; thu = false; fri = false; sat = false; sun = false
            }
        }
        settle()
        // On the working day only Work counts, giving 24 - 8 = 16. Chores has every weekday turned
        // off.
        assertEquals("16h free", free(card(act, 1)))
        // On the day off, Work (hol = false) drops out and Chores counts instead, giving 24 - 2 =
        // 22.
        assertEquals("22h free", free(card(act, 2)))

        var dialog = openSchedules(act)
        row(dialog, "Work").run {
            findViewById<View>(R.id.enabled).performClick()
            settle()
            // Turning Work off hides its duration field and day grid.
            assertEquals(listOf(View.GONE, View.GONE), listOf(findViewById<View>(R.id.duration).visibility, findViewById<View>(R.id.grid).visibility))
        }
        // Toggling hol stops Chores from counting on days off. With Work disabled, neither card
        // loses any hours.
        row(dialog, "Chores").findViewById<View>(R.id.hol).performClick()
        close(dialog)
        assertEquals("24h free", free(card(act, 1)))
        assertEquals("24h free", free(card(act, 2)))

        dialog = openSchedules(act)
        menu(row(dialog, "Chores").findViewById(R.id.menu), "Delete")
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        // Deleting asks for confirmation by name. After OK, Realm keeps only Work and the adapter
        // shows one row.
        assertTrue(texts(confirm.window!!.decorView).contains("Delete 'Chores'?"))
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(listOf("Work"), app.realm.where(Schedule::class.java).findAll().map { it.title })
        assertEquals(1, dialog.scheduleAdapter.itemCount)
    }
}
