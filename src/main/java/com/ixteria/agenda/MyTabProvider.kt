/*
 * Builds each tab from my_tab_view and labels it with the adapter's title for that page.
 */
package com.ixteria.agenda

import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ogaclejapan.smarttablayout.SmartTabLayout

/**
 * Each tab shows its page's title.
 */
class MyTabProvider : SmartTabLayout.TabProvider {

    override fun createTabView(container: ViewGroup, position: Int, adapter: PagerAdapter): View {
        // With attachToRoot false the inflated tab is returned, and adding it to container is left
        // to the tab layout.
        val v = LayoutInflater.from(container.context).inflate(R.layout.my_tab_view, container, false)
        v.findViewById<TextView>(R.id.tabText).text = adapter.getPageTitle(position)
        return v
    }
}
