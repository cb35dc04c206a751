/*
 * Dialog click handler that creates a new group named from the dialog's input, keyed by
 * milliTime(), and then shows feedback.
 */
package com.ixteria.agenda

import android.content.DialogInterface

import io.realm.kotlin.createObject

internal class OnOptionClickedListener(
  private val helper: NoteAdapter.Helper,
  private val b:      MyAlertBuilder,
) : DialogInterface.OnClickListener {
  override fun onClick(di : DialogInterface, i : Int) {
    val groupName = b.input!!.trimmed().cleanUpWhiteSpaces()
    
    // Input that is blank after trimming creates no group and gives no feedback.
    if (groupName.isBlank()) return
    
    executeRealmAsync {
      it.createObject<Group>(milliTime()).name = groupName
      helper.noteAdapter.activity.feedback("Group created")
    }
  }
}
