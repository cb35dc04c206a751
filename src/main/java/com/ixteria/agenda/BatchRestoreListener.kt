/*
 * Dialog click handler that takes each listed note out of the trash, then exits selection mode.
 */
package com.ixteria.agenda

import android.content.DialogInterface

import java.util.ArrayList

internal class BatchRestoreListener(
  private val helper: NoteAdapter.Helper,
  private val ids: ArrayList<Long>,
) : DialogInterface.OnClickListener {
  override fun onClick(di: DialogInterface, i: Int) {
    executeRealmAsync { realm ->
      for (id in ids) {
        val note = getNote(realm, id)
        // Notes that are not in the trash are left alone, and restored notes also lose their
        // dateTrashed.
        if (note.isTrashed) {
          note.isTrashed = false
          note.dateTrashed = null
        }
      }
    }

    helper.exitSelectMode()
  }
}
