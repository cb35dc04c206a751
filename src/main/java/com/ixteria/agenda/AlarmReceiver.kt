/*
 * Schedules note reminders through AlarmManager and, when one fires, posts a notification and
 * removes its entry from two comma-joined preferences, alarmIds and alarmDates, which are kept
 * index-aligned. setReminder puts the note id and title into the broadcast intent, and onReceive
 * reads them back. On Android O and later the channel is created before each notification, because
 * the builder names it only by defaultNotifChannelId.
 */
package com.ixteria.agenda

import android.annotation.TargetApi
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.FragmentActivity
import android.support.v4.app.NotificationCompat
import org.joda.time.DateTime

class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        // Creating a channel again with the same id updates the existing one rather than adding
        // another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createDefaultNotifChannel(context)

        // setReminder stores -1 when there is no note, so a weekly reminder arrives here with id
        // -1 and no title extra.
        val noteId = intent.getLongExtra("noteId", 0)
        val noteTitle = intent.getStringExtra("title")

        // Tapping the notification opens MainActivity; with request code 0 and no flags, every
        // notification shares this same pending intent.
        val i = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java), 0
        )

        val noti = NotificationCompat
            .Builder(context, defaultNotifChannelId)
            .setContentIntent(i)
            .setContentTitle("Reminder: $noteTitle")
            .setSmallIcon(R.drawable.ic_bell)
            .setColor(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) app.getColor(R.color.blue) else
                    app.resources.getColor(R.color.blue)
            )

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The notification id is derived from the note id, so a later notification for the same
        // note replaces the earlier one.
        notificationManager.notify(noteId.getModMaxInt(), noti.build())

        // An empty preference splits into one empty string, so the lists start with a blank
        // element. Ids and dates are removed at the same index so that they stay paired.
        val alarmIds = pref.getString("alarmIds", "").split(",").toArrayList()
        val alarmDates = pref.getString("alarmDates", "").split(",").toArrayList()
        // Only the first match is removed, so a note recorded several times loses one entry per
        // firing.
        val idx = alarmIds.indexOf(noteId.toString())
        if (idx != -1) {
            alarmIds.removeAt(idx)
            alarmDates.removeAt(idx)
            pref.edit().putString("alarmIds", alarmIds.joinToString(",")).apply()
            pref.edit().putString("alarmDates", alarmDates.joinToString(",")).apply()
        }
        else processCaughtError(Exception("Crash: on alarm received ..."))
    }

    companion object {

        /**
         * Builds the default channel with default importance, lights, the blue light colour and a
         * nine-value vibration pattern, under the id that onReceive posts to.
         */
        @TargetApi(Build.VERSION_CODES.O)
        fun createDefaultNotifChannel(context: Context) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The user-visible name of the channel.
            val name = "Onekeep"
            // The user-visible description of the channel.
            val description = "Default Onekeep notification channel"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val mChannel = NotificationChannel(defaultNotifChannelId, name, importance)
            // Configure the notification channel.
            mChannel.description = description
            mChannel.enableLights(true)
            // Sets the notification light color for notifications posted to this
            // channel, if the device supports this feature.
            mChannel.lightColor =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) app.getColor(R.color.blue) else
                    app.resources.getColor(R.color.blue)
            mChannel.enableVibration(true)
            mChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            notificationManager.createNotificationChannel(mChannel)
        }

        /**
         * Recomputed on each read from the application package name plus a fixed suffix.
         */
        val defaultNotifChannelId: String
            get() = app.packageName + "_channel0"

        /**
         * Rejects any date not after today(), then records the alarm and schedules it. A null
         * noteId schedules a weekly repeat under id -1 with no feedback; otherwise a single alarm
         * is set at date.millis.
         */
        fun setReminder(activity: FragmentActivity, date: DateTime, noteId: Long?) {

            if (date <= today()) {
                warn(activity, "Reminder date must be at least tomorrow")
                return
            }

            val intent = Intent(activity, AlarmReceiver::class.java)
            intent.putExtra("noteId", noteId ?: -1)
            // The title is captured now, so renaming the note later does not change the
            // notification text.
            if (noteId != null) intent.putExtra("title", app.realm.getNote(noteId).getTitle())
            // The request code follows the note, so each note keeps its own alarm; with
            // FLAG_UPDATE_CURRENT a new reminder for the same note replaces its pending alarm.
            val pendingIntent = PendingIntent.getBroadcast(activity, (noteId ?: -1).getModMaxInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // recorded in the same parallel lists that onReceive removes the fired entry from
            val alarmIds = pref.getString("alarmIds", "").split(",").toArrayList()
            val alarmDates = pref.getString("alarmDates", "").split(",").toArrayList()
            // Both lists grow together. A second reminder for the same note adds a second entry,
            // even though its pending intent replaces the first alarm.
            alarmIds.add((noteId ?: -1).toString())
            alarmDates.add(date.millis.toString())
            pref.edit().putString("alarmIds", alarmIds.joinToString(",")).apply()
            pref.edit().putString("alarmDates", alarmDates.joinToString(",")).apply()

            // INTERVAL_DAY * 7 is one week, 604,800,000 ms.
            if (noteId == null) alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, date.millis,
                    AlarmManager.INTERVAL_DAY * 7, pendingIntent)   // weekly repeatable when note id is null

            else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, date.millis, pendingIntent)
                feedback(activity, "Reminder set")
            }
        }
    }
}
