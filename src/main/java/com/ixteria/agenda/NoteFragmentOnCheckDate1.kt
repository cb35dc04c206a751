/*
 * A property reference bound to one NoteFragment: get and set read and write its noteAdapter
 * through the receiver, while name, owner and signature describe that property.
 */
package com.ixteria.agenda

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

@Suppress("ClassName")
private class NoteFragmentOnCheckDate1(fragment: NoteFragment) : MutablePropertyReference0(fragment) {
    override fun get(): Any? {
        return (this.receiver as NoteFragment).noteAdapter
    }

    override fun set(value: Any?) {
        // A value that is not a NoteAdapter makes the as cast throw ClassCastException.
        return (this.receiver as NoteFragment).run { noteAdapter = value as NoteAdapter }
    }

    override val name: String get() {
        return "noteAdapter"
    }

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(NoteFragment::class.java)

    override fun getSignature(): String {
        return "getNoteAdapter()Lcom/ixteria/agenda/NoteAdapter;"
    }

}
