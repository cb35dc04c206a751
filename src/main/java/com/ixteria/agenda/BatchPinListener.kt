/*
 * Dialog click handler that pins or unpins all listed notes together, then exits selection mode.
 */
package com.ixteria.agenda

import android.content.DialogInterface

import java.util.ArrayList

internal class BatchPinListener(
  private val helper: NoteAdapter.Helper,
  private val ids: ArrayList<Long>,
) : DialogInterface.OnClickListener {
  override fun onClick(di: DialogInterface, i: Int) {
    executeRealmAsync { realm ->
      var pinTo: Boolean? = null

      for (id in ids) {
        val note = getNote(realm, id)

        // The first note's flipped state sets pinTo for the whole batch, so a pinned first note
        // unpins every selected note.
        if (pinTo == null) pinTo = !note.isPinned

        if (pinTo != note.isPinned) {
          note.isPinned = pinTo!!
        }
      }
    }

    helper.exitSelectMode()
  }
}
