/*
 * Dialog click handler that calls delete on each listed note inside one executeRealmAsync block,
 * then exits selection mode, ignoring which button was clicked.
 */
package com.ixteria.agenda

import android.content.DialogInterface

import java.util.ArrayList

internal class BatchDeleteListener(
  private val helper: NoteAdapter.Helper,
  private val ids: ArrayList<Long>,
) : DialogInterface.OnClickListener {
  override fun onClick(di: DialogInterface, i: Int) {
    executeRealmAsync { realm ->
      for (id in ids) {
        getNote(realm, id).delete()
      }
    }

    helper.exitSelectMode()
  }
}
