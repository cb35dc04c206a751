/*
 * Looks up the row view at pos, stores it in the shared ref (null if the row is not laid out),
 * then runs r, which reads that ref.
 */
package com.ixteria.agenda

import kotlin.jvm.internal.Ref

private class LocateViewThenRun(
    private val helper: NoteDialogAdapter.Helper,
    private val v: Ref.ObjectRef<Any?>,
    private val pos: Int,
    private val r: () -> Unit
) : () -> Unit {

    override fun invoke() {
        v.element = helper.adapter.manager.findViewByPosition(pos)

        r()
    }
}
