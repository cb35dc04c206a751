package com.ixteria.agenda

import android.content.DialogInterface
import java.util.ArrayList
import kotlin.jvm.internal.Ref

private class TransferNotesToGroupListener(private val helper: NoteAdapter.Helper, private val ids: ArrayList<Long>, private val selectedPos: Ref.IntRef, private val groups: ArrayList<Pair<Long, String>>) : DialogInterface.OnClickListener {
	override fun onClick(dialog: DialogInterface, which: Int) {
		// position 0 means "no group"
		executeRealmAsync { realm ->
			for (id in ids)
				// groups is indexed by the same position, so its entry 0 is never read.
				realm.getNote(id).group = if (selectedPos.element == 0) null else realm.getGroup(groups[selectedPos.element].first)
		}

		// Select mode ends right away, without waiting for the async write.
		helper.exitSelectMode()
	}
}
