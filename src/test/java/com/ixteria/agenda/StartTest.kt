/*
 * Checks the first launch. The application object must be App, MainActivity must reach RESUMED,
 * the Notes and Planner tabs must show, the login dialog must be up, and the drawer menu must hold
 * its six entries. The drawer's texts are read without opening it, because texts() collects views
 * whether or not they are shown.
 */
package com.ixteria.agenda

import android.arch.lifecycle.Lifecycle
import android.support.v7.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsTabsDrawerAndLogin() {
        val activity = startMain()
        assertTrue(RuntimeEnvironment.getApplication() is App)
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        val screen = texts(activity.window.decorView)
        assertTrue(screen.containsAll(listOf("Notes", "Planner")))
        val login = activity.supportFragmentManager.fragments.filterIsInstance<MyLoginDialog>().single()
        assertTrue(login.dialog!!.isShowing)
        val menu = texts(activity.findViewById<RecyclerView>(R.id.menuList))
        assertTrue(menu.toString(), menu.containsAll(listOf("Tips", "Premium", "Schedule", "Done", "Trash", "Settings")))
    }
}
