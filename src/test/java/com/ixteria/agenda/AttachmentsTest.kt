package com.ixteria.agenda

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AttachmentsTest {

    private fun editor(activity: MainActivity) = activity.supportFragmentManager.fragments.filterIsInstance<NoteDialog>().last()

    /** A small image the content resolver serves under uri. */
    private fun image(activity: MainActivity, n: Int): Uri {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        val uri = Uri.parse("content://media/external/images/media/$n")
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(out.toByteArray()))
        return uri
    }

    private fun attach(activity: MainActivity) {
        editor(activity).view!!.findViewById<View>(R.id.overflow).performClick()
        pass()
        clickPopupItem("Attach images")
        pass()
    }

    /** The gallery app answers the editor's pick with data. */
    private fun pick(activity: MainActivity, data: Intent) {
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
        pass()
    }

    private fun row(activity: MainActivity, pos: Int) =
            editor(activity).view!!.findViewById<RecyclerView>(R.id.contents).findViewHolderForAdapterPosition(pos)!!.itemView

    @Test
    fun pickedImageIsAttachedAndOpensInGallerySheet() {
        val activity = startMain()
        val note = openNewNote(activity).note
        // without the storage permission the editor asks for it first
        attach(activity)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        pass()
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        attach(activity)
        pick(activity, Intent().setData(image(activity, 1)))

        val path = note.attachments.single()!!.filePath
        assertTrue(File(path).exists())
        val cell = row(activity, 1)
        assertTrue(cell.isShown && cell.findViewById<ImageView>(R.id.imageView).isShown)
        cell.performClick()
        pass()
        val sheet = activity.supportFragmentManager.fragments.filterIsInstance<MyGallerySheetFragment>().single()
        assertEquals(listOf(path), sheet.filePaths)
        assertEquals(0, sheet.view!!.findViewById<ViewPager>(R.id.viewPager).currentItem)
        val page = sheet.childFragmentManager.fragments.filterIsInstance<MyGallerySheetFragment.MyGalleryChildFragment>().single()
        assertEquals(path, page.filePath)
    }

    @Test
    fun severalPicksAreKeptAndShownOnReopening() {
        val activity = startMain()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val note = openNewNote(activity).note
        attach(activity)
        pick(activity, Intent().apply {
            clipData = ClipData.newRawUri("", image(activity, 2)).apply { addItem(ClipData.Item(image(activity, 3))) }
        })
        assertEquals(2, note.attachments.size)
        // an editor holding only images keeps the note, less its blank item
        editor(activity).view!!.findViewById<View>(R.id.close).performClick()
        pass(1000)
        assertTrue(note.isValid && note.contents.isEmpty())

        NoteDialog.inst(note).show(activity)
        pass()
        row(activity, 1).performClick()
        pass()
        val sheet = activity.supportFragmentManager.fragments.filterIsInstance<MyGallerySheetFragment>().single()
        assertEquals(note.attachments.map { it.filePath }, sheet.filePaths)
        assertEquals(1, sheet.view!!.findViewById<ViewPager>(R.id.viewPager).currentItem)
    }
}
