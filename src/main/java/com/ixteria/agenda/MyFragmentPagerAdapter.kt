/*
 * Builds pager pages lazily through the subclass's getNewItem and keeps each created fragment in a
 * SparseArray keyed by position, so getItem returns the same instance until the pager destroys
 * that page. Both destroyItem overloads evict the entry, so the next getItem for that position
 * builds a fresh fragment.
 */
package com.ixteria.agenda

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup

abstract class MyFragmentPagerAdapter<T : Fragment>(fm: FragmentManager, var activity: FragmentActivity) : FragmentPagerAdapter(fm) {
    private val fragments = SparseArray<T>()

    override fun getItem(position: Int): Fragment {
        var fragment: T? = fragments[position]
        if (fragment == null) {
            fragment = getNewItem(position)
            fragments.put(position, fragment)
        }
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        super.destroyItem(container, position, obj)
        fragments.remove(position)
    }

    override fun destroyItem(container: View, position: Int, obj: Any) {
        super.destroyItem(container, position, obj)
        fragments.remove(position)
    }

    abstract fun getNewItem(position: Int): T
}
