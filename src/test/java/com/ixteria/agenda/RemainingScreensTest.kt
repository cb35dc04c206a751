/*
 * Checks a note list, two sheets and the notification helper under Robolectric. The first test
 * writes a note into Realm after the activity is set up. It then opens an events dialog and a
 * bottom sheet, and checks that each sits in a parent with id bottomSheet. The second test drives
 * one NotifBuilder through init, update and cancel, and reads the posted notification back through
 * the shadow NotificationManager after each step.
 */
package com.ixteria.agenda

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import android.widget.ViewSwitcher
import io.realm.kotlin.createObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class RemainingScreensTest {

    @Test
    fun testActivityListsNotesAndTheSheetsOpen() {
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        executeRealm { realm ->
            val note = realm.createObject<Note>(milliTime())
            note.init({ note.dateCreated = Date() }, Date(), {}, {}, null)
            note.contents.add(realm.createObject<Content>(milliTime()).apply { text = "test screen note" })
        }
        // The note is stored after setup, so the list shows it only once queued main-looper work
        // has run.
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        assertTrue(texts(list).toString(), texts(list).contains("test screen note"))

        val events = EventsDialog().also { it.show(activity) }
        idle()
        assertTrue(events.dialog!!.isShowing)
        assertEquals(R.id.bottomSheet, (events.view!!.parent as View).id)

        val sheet = TestBottomSheet().also { it.show(activity) }
        idle()
        val flipper = sheet.view!!.findViewById<ViewSwitcher>(R.id.flipper)
        // The flipper must hold exactly two pages with "Page 1" showing first, and the sheet must
        // contain no view with id contents.
        assertEquals(2, flipper.childCount)
        assertEquals("Page 1", (flipper.currentView as TextView).text)
        assertNull(sheet.view!!.findViewById<View>(R.id.contents))
        assertEquals(R.id.bottomSheet, (sheet.view!!.parent as View).id)
    }

    @Test
    fun notifBuilderPostsUpdatesAndCancelsItsNotification() {
        // The channel is created first so that the posted notification can carry
        // defaultNotifChannelId, which is checked below.
        AlarmReceiver.createDefaultNotifChannel(app)
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val builder = NotifBuilder(AlarmReceiver.defaultNotifChannelId)

        // The notification is posted under id 42. Its two text parts are joined with a bullet, and
        // its progress starts at 1 out of a maximum of 100.
        builder.init("Syncing", R.drawable.ic_cycle, 42, true, "notes", "tasks")
        var n = manager.getNotification(42)
        assertEquals("Syncing", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("notes \u2022 tasks", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(100 to 1, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) to n.extras.getInt(Notification.EXTRA_PROGRESS))
        assertEquals(AlarmReceiver.defaultNotifChannelId, n.channelId)

        // update keeps id 42, so the manager still holds one notification. Its progress becomes 30
        // out of 60 and its text becomes the given string.
        builder.update(30, 60, false, "3 of 6")
        n = manager.getNotification(42)
        assertEquals(1, manager.size())
        assertEquals("3 of 6", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(60 to 30, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) to n.extras.getInt(Notification.EXTRA_PROGRESS))

        // Cancelling removes the only posted notification, which leaves the manager empty.
        builder.cancel()
        assertEquals(0, manager.size())
    }
}
