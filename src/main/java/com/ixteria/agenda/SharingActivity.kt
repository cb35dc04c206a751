/*
 * Saves content shared from other apps as notes in the Realm database, or opens a shared file.
 * onCreate calls initDatabase before any Realm work, then dispatches: an "openSharedFile" Uri
 * extra goes to openExternally, and a SEND intent goes to handleImage, tryHandleText or a "Nothing
 * is shared" message, then finishes. tryHandleText stores plain text as one Content of a new Note,
 * and passes text containing an http or https marker to handleLink.
 */
package com.ixteria.agenda

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import io.realm.kotlin.createObject
import java.util.Date

class SharingActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initDatabase()

        // Only the SEND branch calls finish; the file branch leaves the activity open.
        if (intent.hasExtra("openSharedFile")) {
            val file = intent.getParcelableExtra<Uri>("openSharedFile")
            openExternally(file)
        } else if (intent.action == Intent.ACTION_SEND) {
            val type = intent.type
            val text = intent.getStringExtra(Intent.EXTRA_TEXT)
            if (type.startsWith("image/")) {
                handleImage(intent)
            } else if (text != null && !text.isBlank()) {
                tryHandleText(intent)
            } else {
                feedback("Nothing is shared")
            }
            finish()
        }
    }

    fun tryHandleText(intent: Intent) {
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)
        if (!text.contains("http://") && !text.contains("https://")) {
            executeRealmAsync { realm ->
                val note = realm.createObject<Note>(milliTime())
                val date = Date()
                note.init({ note.dateCreated = date }, date, {}, {}, null)
                val content = realm.createObject<Content>(milliTime())
                content.text = text
                note.contents.add(content)
                feedback("Text saved")

            }

        } else handleLink(intent)
    }

    fun handleLink(intent: Intent) {
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)
        val subject = intent.getStringExtra(Intent.EXTRA_SUBJECT)
        val linkStart = text.indexOf(if (text.contains("http://")) "http://" else "https://")
        // the link ends at the first whitespace after its start
        val linkEnd = text.substring(linkStart).indexOfFirst { it.isWhitespace() }
        // With no whitespace after the start, the link runs to the end of the text.
        val link = text.substring(linkStart, if (linkEnd != -1) linkStart + linkEnd else text.length)
        executeRealmAsync { r ->
            val note = r.createObject<Note>(milliTime())
            val date = Date()
            note.init({ note.dateCreated = date }, date, {}, {}, null)
            val content = r.createObject<Content>(milliTime())
            // When a subject is present, it becomes the stored text and the link label instead of
            // the shared text.
            val str = subject ?: text
            content.text = str
            val span = r.createObject<Span>(milliTime())
            span.type = 6
            // The span covers the whole stored string, from 0 to its length.
            span.start = 0
            span.end = str.length
            span.url = link
            content.spans.add(span)

            note.contents.add(content)
            feedback("Link saved")
        }
    }

    fun handleImage(intent: Intent) {
        feedback("Images are not supported yet")
    }
}
