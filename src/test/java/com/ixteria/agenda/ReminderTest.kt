/*
 * Tests the reminder flow from a note card to a posted notification. A note is saved into Realm.
 * The card menu's Remind entry opens a date picker and then a time picker, and the alarm this
 * schedules is fired by handing its saved intent to AlarmReceiver.onReceive. The posted
 * notification and the alarmIds and alarmDates preferences are then checked. A second test shows
 * that today or an earlier date is refused with a toast and schedules nothing. Calls to later()
 * between taps run the posted work that brings up each next dialog.
 */
package com.ixteria.agenda

import android.app.AlarmManager
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.Context
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 11: reminders post a notification when due. */
@RunWith(RobolectricTestRunner::class)
class ReminderTest {

    @Test
    fun remindFromTheCardMenuPostsTheNotificationWhenDue() {
        val act = startMain()
        val note = saveNote("Water the plants")
        later()
        val tomorrow = today().plusDays(1)
        // The date comes from today(), so the alarm must trigger on that day at exactly
        // 9:30:00.000 local time, compared in epoch millis.
        remind(act, "Water the plants", tomorrow)
        assertEquals("Reminder set", lastToast())

        val alarms = shadowOf(act.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(tomorrow.withTime(9, 30, 0, 0).millis, alarm.triggerAtTime)
        // While the alarm is pending, the note's id is kept as text in the comma-separated
        // alarmIds preference.
        assertTrue(pref.getString("alarmIds", "")!!.split(",").contains(note.id.toString()))

        // Robolectric fires no alarms, so the saved intent of the alarm's PendingIntent is
        // delivered by hand to a new receiver.
        AlarmReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The notification is looked up under the id that getModMaxInt gives for the note's Long
        // id.
        val posted = notifications.getNotification(note.id.getModMaxInt())
        assertEquals("Reminder: Water the plants", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(R.drawable.ic_bell, posted.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
        assertEquals(AlarmReceiver.defaultNotifChannelId, notifications.notificationChannels.single().id)
        // Once the alarm has fired, the note's id is gone from alarmIds.
        assertFalse(pref.getString("alarmIds", "")!!.split(",").contains(note.id.toString()))
        // alarmIds and alarmDates are parallel lists, so removing an id must also remove its date
        // and leave both lists the same length.
        assertEquals(pref.getString("alarmIds", "")!!.split(",").size, pref.getString("alarmDates", "")!!.split(",").size)

        // another note's reminder leaves this one's alarm in place
        saveNote("Feed the cat")
        later()
        remind(act, "Feed the cat", tomorrow)
        // A second note's reminder adds an alarm instead of replacing the first one, so two alarms
        // are pending.
        assertEquals(2, alarms.scheduledAlarms.size)
    }

    /** Remind from the card's menu, for [day] at 9:30. */
    private fun remind(act: MainActivity, cardText: String, day: org.joda.time.DateTime) {
        cardMenuItem(act, cardText, "Remind")
        pickDate(day)
        later()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(9, 30) }
            .getButton(Dialog.BUTTON_POSITIVE).performClick()
        later()
    }

    @Test
    fun todayAndEarlierAreRefused() {
        val act = startMain()
        val note = saveNote("Call the bank")
        later()
        for (day in listOf(today(), today().minusDays(3))) {
            // The toast is reset on each pass, so lastToast reads only this pass's message.
            ShadowToast.reset()
            act.showReminderDialog(note)
            pickDate(day)
            later()
            assertEquals("Reminder date must be at least tomorrow", lastToast())
        }
        assertTrue(shadowOf(act.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.isEmpty())
        // A null value with a null default shows that the key was never written.
        assertNull(pref.getString("alarmIds", null))
    }

    /** Taps the card's menu button and the named entry of the menu that pops up. */
    private fun cardMenuItem(act: MainActivity, cardText: String, entry: String) {
        val list = notesList(act)
        // single() fails the test if no card, or more than one card, shows this text.
        val card = (0 until list.childCount).map { list.getChildAt(it) }.single { texts(it).any { t -> t.contains(cardText) } }
        card.findViewById<View>(R.id.menu).performClick()
        later()
        val items = popupList()
        // Popup entries are matched by their toString text. A row view is built for the click
        // because performItemClick takes one.
        val pos = (0 until items.adapter.count).single { items.adapter.getItem(it).toString() == entry }
        items.performItemClick(items.adapter.getView(pos, null, items), pos, items.adapter.getItemId(pos))
        later()
    }
}
