package com.ixteria.agenda

import android.view.View
import kotlin.jvm.internal.Ref

/**
 * Stores the view from recyclerView.findViewHolderForLayoutPosition for the row before layoutPos, which may be null, then runs
 * r.
 */
internal class ContentRestoreRunnable(private val join: NoteDialogAdapter.ContentJoin, private val previousView: Ref.ObjectRef<View?>, private val layoutPos: Int, private val r: () -> Unit) : () -> Unit {
    override fun invoke() {
        previousView.element = join.bind.adapter.recyclerView.findViewHolderForLayoutPosition(layoutPos - 1)?.itemView
        r()
    }
}
