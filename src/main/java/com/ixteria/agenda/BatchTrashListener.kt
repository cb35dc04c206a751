/*
 * Dialog click handler that moves each listed note to the trash, stamping the current time, then
 * exits selection mode.
 */
package com.ixteria.agenda

import android.content.DialogInterface

import java.util.ArrayList
import java.util.Date

internal class BatchTrashListener(
  private val helper: NoteAdapter.Helper,
  private val ids: ArrayList<Long>,
) : DialogInterface.OnClickListener {
  override fun onClick(di: DialogInterface, i: Int) {
    executeRealmAsync { realm ->
      for (id in ids) {
        val note = getNote(realm, id)
        // Notes that are already trashed keep their earlier dateTrashed.
        if (!note.isTrashed) {
          note.isTrashed = true
          note.dateTrashed = Date()
        }
      }
    }

    helper.exitSelectMode()
  }
}
