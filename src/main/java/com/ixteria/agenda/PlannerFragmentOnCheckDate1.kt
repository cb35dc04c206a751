/*
 * A property reference bound to one PlannerFragment: get and set read and write its plannerAdapter
 * through the receiver, while name, owner and JVM signature describe that property.
 */
package com.ixteria.agenda

import kotlin.reflect.KDeclarationContainer
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection

@Suppress("ClassName")
private class PlannerFragmentOnCheckDate1(fragment: PlannerFragment) : MutablePropertyReference0(fragment) {
    override fun get(): Any? {
        return (this.receiver as PlannerFragment).plannerAdapter
    }

    override fun set(value: Any?) {
        // A value that is not a PlannerAdapter makes the as cast throw ClassCastException.
        return (this.receiver as PlannerFragment).run { plannerAdapter = value as PlannerAdapter }
    }

    override val name: String get() {
        return "plannerAdapter"
    }

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(PlannerFragment::class.java)

    override fun getSignature(): String {
        return "getPlannerAdapter()Lcom/ixteria/agenda/PlannerAdapter;"
    }

}
