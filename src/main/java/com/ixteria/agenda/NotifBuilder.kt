/*
 * Builds and posts one notification under a chosen id. init sets title, icon, accent colour and
 * text, then posts. update rewrites text and progress and reposts under the same id, and cancel
 * removes it; init should run first, because id starts at 0.
 */
package com.ixteria.agenda

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.support.v4.app.NotificationCompat

class NotifBuilder(channelId: String) : NotificationCompat.Builder(app, channelId) {
    private val notifManager = app.getSystemService(
        Context.NOTIFICATION_SERVICE
    ) as NotificationManager

    private var id = 0

    fun cancel() = notifManager.cancel(id)

    fun init(contentTitle: String, smallIcon: Int, id: Int, withProgress: Boolean, vararg contentTexts: String) {
        setContentTitle(contentTitle)
        setSmallIcon(smallIcon)
        // Context.getColor is available from API 23; older versions fall back to the resources
        // method.
        setColor(if (Build.VERSION.SDK_INT >= 23) app.getColor(R.color.colorAccent) else app.resources.getColor(R.color.colorAccent))
        if (withProgress) setProgress(100, 1, false)
        this.id = id
        val sb = StringBuilder()
        contentTexts.forEachIndexed { idx, str ->
            sb.append(str)
            // Texts are joined with a separator between them, so "a" and "b" give "a • b".
            if (idx != contentTexts.size - 1) sb.append(" \u2022 ")
        }
        setContentText(sb.toString())
        notifManager.notify(id, build())
    }

    fun update(progress: Int, max: Int, indeterminate: Boolean, vararg contentTexts: String) {
        val sb = StringBuilder()
        contentTexts.forEachIndexed { idx, str ->
            sb.append(str)
            if (idx != contentTexts.size - 1)
                // Joined the same way as in init, but with a katakana middle dot as the separator.
                sb.append(" \u30fb ")
        }
        setContentText(sb.toString())
        setProgress(max, progress, indeterminate)
        notifManager.notify(id, build())
    }
}
