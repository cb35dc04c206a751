/*
 * Adapts a no-argument Kotlin lambda to Java's Runnable interface.
 */
package com.ixteria.agenda

typealias Action = () -> Unit

class FunctionRunnable(private val function: Action) : Runnable {
	override fun run() {
		function()
	}
}
