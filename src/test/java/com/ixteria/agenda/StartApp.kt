/*
 * Prints a picture of the start screen rather than checking anything. It builds MainActivity, runs
 * the main looper, and prints every shown text of the main window. It then prints each open dialog
 * fragment's window under a heading with its class name.
 */
package com.ixteria.agenda

import android.os.Looper
import android.support.v4.app.DialogFragment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The launcher: starts App and MainActivity as the host does and prints the texts on screen. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("== MainActivity")
        printTexts(activity.window.decorView)
        activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().forEach {
            println("== " + it.javaClass.simpleName)
            it.dialog?.window?.decorView?.let { view -> printTexts(view) }
        }
    }

    private fun printTexts(view: View) {
        // A hidden view is skipped together with all of its children.
        if (!view.isShown) return
        if (view is TextView && (view.text.isNotBlank() || view.hint?.isNotBlank() == true))
            // When the text is blank, the hint is printed in brackets instead, so empty fields
            // still appear.
            println(if (view.text.isNotBlank()) view.text else "[${view.hint}]")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
