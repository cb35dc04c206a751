/*
 * Pager adapter that provides two fixed pages: position 0 shows NoteFragment titled "Notes", and
 * position 1 shows PlannerFragment titled "Planner".
 */
package com.ixteria.agenda

import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager

class ContentPagerAdapter(fm: FragmentManager, activity: FragmentActivity):
    MyFragmentPagerAdapter<ContentFragment>(fm, activity) {

    override fun getNewItem(position: Int): ContentFragment {
        // The positions handled here must match getCount and getPageTitle, because any other index
        // throws IllegalStateException through error.
        return when (position) {
            0 -> NoteFragment()
            1 -> PlannerFragment()
            else -> error("")
        }
    }

    override fun getCount() = 2

    override fun getPageTitle(position: Int): CharSequence {
        return when (position) {
            0 -> "Notes"
            1 -> "Planner"
            else -> error("")
        }
    }
}
