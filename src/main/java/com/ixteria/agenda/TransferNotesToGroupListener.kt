/*
 * Handlers for moving notes into a group: one stores the tapped row in an IntRef, and the other
 * assigns each listed note to that row's group.
 */
package com.ixteria.agenda

import android.content.DialogInterface
import java.util.ArrayList

import kotlin.jvm.internal.Ref

internal class TransferNotesToGroupChoiceListener(
  private val selectedPos : Ref.IntRef,
) : DialogInterface.OnClickListener {
  override fun onClick(di : DialogInterface, which : Int) {
    selectedPos.element = which
  }
}

/**
 * selectedPos is a plain Int that is fixed at construction, so taps recorded in the IntRef
 * afterward do not change it.
 */
internal class TransferNotesToGroupListener(private val helper: NoteAdapter.Helper, private val ids: ArrayList<Long>, private val selectedPos: Int, private val groups: ArrayList<Pair<Long, String>>) : DialogInterface.OnClickListener {
	override fun onClick(dialog: DialogInterface, which: Int) {
		// position 0 means "no group"
		executeRealmAsync { realm ->
			for (id in ids)
				// Any nonzero position indexes groups directly and uses the first element of the
				// pair as the group id, so groups[0] is never a target.
				realm.getNote(id).group = if (selectedPos == 0) null else realm.getGroup(groups[selectedPos].first)
		}

		helper.exitSelectMode()
	}
}
