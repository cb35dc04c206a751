/*
 * On click, opens the group_item popup menu on the cell's menu button, handled by a
 * MenuItemHandler built from this listener.
 */
package com.ixteria.agenda

import android.support.v7.widget.AppCompatImageButton
import android.view.View

/**
 * Handle group item popupmenu
 */
internal class MenuClickListener(
        private val view: View, val item: MyRealmObject,
        val id: Long,
        val adapter: NoteAdapter, private val position: Int,
        private val payloads: MutableList<Any>, private val holder: MyHolder) : View.OnClickListener
{
    override fun onClick(v: View)
    {
        val exIds = adapter.u.getExIds(null)
        val button = view.findViewById<AppCompatImageButton>(R.id.menu)
        // The handler reads the item, id and adapter back from this listener.
        showMenu(button, R.menu.group_item, MenuItemHandler(this), exIds, null)
    }
}
