/*
 * Tests the Settings sheet opened from the drawer. The sheet is a SettingsDialog whose child
 * SettingsFragment holds the preference list. Rows are clicked by title, and each effect is read
 * from the activity window, App's fields or the planner's cards. One test changes fullscreen and
 * the day-end hour, and the other picks days off and checks which planner card turns red.
 */
package com.ixteria.agenda

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * This file's own settle() takes the place of the shared one. It steps the looper ten times by
     * 100 ms with no sleeps.
     */
    private fun settle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    /** The drawer's Settings entry; gives the sheet's preference list. */
    private fun openSettings(act: MainActivity): SettingsFragment {
        openDrawerEntry(act, "Settings")
        settle()
        val sheet = act.supportFragmentManager.fragments.filterIsInstance<SettingsDialog>().single()
        assertEquals("Settings", sheet.view!!.findViewById<TextView>(R.id.titleDialog).text)
        return sheet.childFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
    }

    private fun click(prefs: SettingsFragment, title: String) {
        (0 until prefs.listView.childCount).map { prefs.listView.getChildAt(it) }.single { texts(it).contains(title) }.performClick()
        settle()
    }

    @Test
    fun fullscreenSwitchesAtOnceAndTheDayEndIsPicked() {
        val act = startWithoutLogin()
        // A lambda, so that the flag is read again after each click. A nonzero value means
        // fullscreen is on.
        val fullscreen = { act.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN }
        assertNotEquals(0, fullscreen())
        val prefs = openSettings(act)
        click(prefs, "Fullscreen")
        // One click turns fullscreen off at once, without restarting the activity.
        assertEquals(0, fullscreen())
        assertFalse(act.fullscreenOn())

        click(prefs, "Day end")
        (ShadowDialog.getLatestDialog() as TimePickerDialog).run {
            updateTime(20, 0)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // App.dayEnd holds the hour as a Double, so 20:00 gives 20.0.
        assertEquals(20.0, App.dayEnd!!, 0.0)

        prefs.settingsDialog.view!!.findViewById<View>(R.id.close).performClick()
        settle()
        // Close removes the SettingsDialog from the fragment manager.
        assertTrue(act.supportFragmentManager.fragments.none { it is SettingsDialog })
    }

    @Test
    fun theDaysOffPickedAreTheDaysThePlannerShowsRed() {
        val day = DateTime().withTimeAtStartOfDay().plusDays(2)
        click(openSettings(startWithoutLogin()), "Days off")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Saturday and Sunday come ticked; leave only the weekday of the day after tomorrow
        (1..7).filter { (it == day.dayOfWeek) != dialog.listView.isItemChecked(it - 1) }
                .forEach { dialog.listView.performItemClick(null, it - 1, (it - 1).toLong()) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(listOf(day.dayOfWeek), App.dayOffs)

        // A new MainActivity builds the planner with the saved days off.
        val act = startWithoutLogin()
        act.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        val list = (act.getPage(1) as PlannerFragment).list
        val red = (0..6).filter {
            list.scrollToPosition(it)
            settle()
            // Position 2 is the day after tomorrow, so it must be the only red title among the
            // first seven cards.
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.title).currentTextColor == app.getColor(R.color.red)
        }
        assertEquals(listOf(2), red)
    }
}
