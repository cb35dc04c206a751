/*
 * Tests SharingActivity as the target of ACTION_SEND from other apps. share() resolves the intent
 * through the package manager, so the manifest's filters choose the activity. It then starts that
 * activity and expects it to finish at once, leaving a toast. Saved shares are read back as Notes
 * from Realm. A shared link becomes a note whose content carries a span with the url, and tapping
 * that card in MainActivity opens a web sheet on that url.
 */
package com.ixteria.agenda

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SharingTest {

    /** Sends the intent as another app would: resolved through the manifest, then started. */
    private fun share(type: String?, text: String? = null, subject: String? = null): SharingActivity {
        val intent = Intent(Intent.ACTION_SEND).setType(type)
        text?.let { intent.putExtra(Intent.EXTRA_TEXT, it) }
        subject?.let { intent.putExtra(Intent.EXTRA_SUBJECT, it) }
        // resolveActivity gives null when no filter matches the type, and !! then fails the test.
        val info = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)!!
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name)
        val activity = Robolectric.buildActivity(SharingActivity::class.java, intent).setup().get()
        idle()
        // Every share ends with the activity finishing, whether the share was saved or refused.
        assertTrue(activity.isFinishing)
        return activity
    }

    private fun notes() = app.realm.where(Note::class.java).findAll()

    @Test
    fun sharedTextAndLinkBecomeNotesAndTheLinkOpensInAWebSheet() {
        share("text/plain", "buy milk 5821")
        assertEquals("Text saved", lastToast())
        assertTrue(notes().any { it.contents.first()!!.text == "buy milk 5821" })

        share("text/plain", "look at https://example.com/a?b=1 soon", "Example page")
        assertEquals("Link saved", lastToast())
        // With a subject given, the note's text is the subject, and the link is pulled out of the
        // surrounding words.
        val content = notes().single { it.contents.first()!!.text == "Example page" }.contents.first()!!
        val span = content.spans.single()
        assertEquals(6, span.type)
        assertEquals("https://example.com/a?b=1", span.url)
        // The span covers the whole subject, from 0 to 12.
        assertEquals(0 to "Example page".length, span.start to span.end)

        val main = startMain()
        val list = main.findViewById<ViewPager>(R.id.viewPager).findViewById<RecyclerView>(R.id.list)
        val card = (0 until list.childCount).map { list.getChildAt(it) }
                .single { texts(it).any { t -> t.contains("Example page") } }
        card.findViewById<android.view.View>(R.id.card).performClick()
        idle()
        val sheet = main.supportFragmentManager.fragments.filterIsInstance<MyWebSheetFragment>().single()
        val web = sheet.dialog!!.findViewById<WebView>(R.id.webView)
        assertEquals("https://example.com/a?b=1", shadowOf(web).lastLoadedUrl)
        sheet.dialog!!.findViewById<android.view.View>(R.id.close).performClick()
        // Two seconds of looper time let the dismissal complete. A dialog that is null afterwards
        // counts as not showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(sheet.dialog?.isShowing ?: false)
    }

    @Test
    fun imagesAndEmptySharesAreRefused() {
        share("image/png", "a caption")
        assertEquals("Images are not supported yet", lastToast())
        // A share with no text is refused, as is text of only whitespace.
        share("text/plain")
        assertEquals("Nothing is shared", lastToast())
        share("text/plain", "   ")
        assertEquals("Nothing is shared", lastToast())
        // The refused image share left no note holding its caption.
        assertTrue(notes().none { it.contents.first()!!.text.contains("caption") })

        // a shared file is handed on to an outside viewer
        val file = Uri.parse("file:///sdcard/plan.pdf")
        // Given an openSharedFile Uri, the activity starts a viewer with ACTION_VIEW, the same uri
        // and the pdf type.
        val intent = Intent(RuntimeEnvironment.getApplication(), SharingActivity::class.java).putExtra("openSharedFile", file)
        val activity = Robolectric.buildActivity(SharingActivity::class.java, intent).setup().get()
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to file, viewer.action to viewer.data)
        assertEquals("application/pdf", viewer.type)
    }
}
