/*
 * Dialog click handler that marks each listed note done inside one executeRealmAsync block, then
 * exits selection mode.
 */
package com.ixteria.agenda

import android.content.DialogInterface

import java.util.ArrayList
import java.util.Date

internal class BatchDoneListener(
  private val helper: NoteAdapter.Helper,
  private val ids: ArrayList<Long>,
) : DialogInterface.OnClickListener {
  override fun onClick(di: DialogInterface, i: Int) {
    executeRealmAsync { realm ->
      for (id in ids) {
        val note = getNote(realm, id)
        // Notes that are already done are skipped, so their existing dateDone stays untouched.
        if (!note.isDone) {
          note.isDone = true
          note.dateDone = Date()
        }
      }
    }

    helper.exitSelectMode()
  }
}
