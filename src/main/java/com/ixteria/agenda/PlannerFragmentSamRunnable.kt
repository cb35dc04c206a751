/*
 * Wraps a Kotlin function as a Runnable; run invokes it and discards its result.
 */
package com.ixteria.agenda

internal class PlannerFragmentSamRunnable(private val function: () -> Any?) : Runnable {
    override fun run() {
        function.invoke()
    }
}
