package com.ixteria.agenda

import android.content.DialogInterface

import io.realm.kotlin.createObject

import java.util.ArrayList

internal class CombineNotesOrGroupsAsSingleGroupListener(
  private val helper: NoteAdapter.Helper,
  private val b: MyAlertBuilder,
  private val ids: ArrayList<Long>,
) : DialogInterface.OnClickListener {
  override fun onClick(di: DialogInterface, i: Int) {
    // The selected notes are copied now, because exitSelectMode below clears the selection before
    // the async block runs.
    val notes = helper.noteAdapter.selectionManager.sections[0].toArrayList()
    var finalGroupId = 0L
    executeRealmAsync({ realm ->
      val finalName = b.input!!.trimmed().cleanUpWhiteSpaces().ifBlank { "New Group" }

      val finalGroup = run {
        // No selected groups creates a fresh group, one group is reused, and several are merged
        // into a new one.
        when (ids.size) {
          0    -> realm.createObject<Group>(milliTime())
          1    -> getGroup(realm, ids[0]) // the single selected group is reused and renamed
          else -> { // Selection have more than one Groups/Notes combination
            val newGroup = realm.createObject<Group>(milliTime())

            // Notes are moved over a copy of each group's list, and the old group is deleted
            // afterwards.
            ids.map { getGroup(realm, it) }.toArrayList().forEach { group ->
              group.notes!!.toMutableList().forEach { note -> note.group = newGroup }
              group.deleteFromRealm()
            }

            newGroup
          }
        }
      }

      finalGroup.name = finalName

      helper.apply {
        notes.map { getNote(realm, it) }
          .forEach { it.group = finalGroup } // Notes in selection will be grouped in this final group
      }

      // Realm objects are tied to their thread, so only the id crosses over and the group is
      // fetched again on the UI thread once the transaction has committed.
      finalGroupId = finalGroup.id
    }, {
      helper.noteAdapter.activity.runOnUiThread {
        GroupDialog.inst(getGroup(getApp().realm, finalGroupId)).showWithAnimation(helper.noteAdapter.activity, helper.noteAdapter.recyclerView)
      }
    })

    helper.exitSelectMode()
  }
}
