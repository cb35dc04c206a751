/*
 * Dialog click handler that marks each listed note not done, then exits selection mode.
 */
package com.ixteria.agenda

import android.content.DialogInterface

import java.util.ArrayList

internal class BatchUndoneListener(
  private val helper: NoteAdapter.Helper,
  private val ids: ArrayList<Long>,
) : DialogInterface.OnClickListener {
  override fun onClick(di: DialogInterface, i: Int) {
    executeRealmAsync { realm ->
      for (id in ids) {
        val note = getNote(realm, id)
        // Only notes that are done are changed, and their dateDone is cleared to null.
        if (note.isDone) {
          note.isDone = false
          note.dateDone = null
        }
      }
    }

    helper.exitSelectMode()
  }
}
