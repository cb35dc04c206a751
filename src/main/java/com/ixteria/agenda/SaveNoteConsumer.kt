/*
 * Consumer that runs r when an event arrives, then disposes the subscription held in the shared
 * ref.
 */
package com.ixteria.agenda

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref

private class SaveNoteConsumer<T>(private val r: () -> Unit, private val disposable: Ref.ObjectRef<Disposable?>)
    : Consumer<Unit> {
    override fun accept(t: Unit?) {
        r()

        // The ref must already hold the subscription before the first event arrives.
        disposable.element!!.dispose()
    }
}
