/*
 * Dialog click handler that deletes every group whose id is listed, converting each Number id to
 * Long, then exits selection mode.
 */
package com.ixteria.agenda

import android.content.DialogInterface

import java.util.ArrayList

internal class BatchDeleteGroupListener(
  private val helper: NoteAdapter.Helper,
  private val ids: List<Number>,
) : DialogInterface.OnClickListener {
  override fun onClick(di: DialogInterface, i: Int) {
    executeRealmAsync { realm ->
      for (id in ids) {
        getGroup(realm, id.toLong()).deleteFromRealm()
      }
    }
    
    helper.exitSelectMode()
  }
}
