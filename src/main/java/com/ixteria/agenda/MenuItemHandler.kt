/*
 * Carries out the action picked from a group's popup menu, using the item, id and adapter held by
 * its MenuClickListener. Rename and emoji open a prefilled input dialog whose positive button goes
 * to a save listener given this handler and the builder. Color and delete call the adapter's batch
 * operations with a one-id list.
 */
package com.ixteria.agenda

import android.view.MenuItem

internal class MenuItemHandler(private val listener: MenuClickListener)
    : (MenuItem) -> Unit
{
    // The group whose menu was opened
    val owner: Group get() = listener.item as Group

    override fun invoke(menuItem: MenuItem)
    {
        // Any other menu item id is ignored.
        when (menuItem.itemId)
        {
            R.id.rename     ->
            {
                val builder = listener.adapter.activity.alert(
                        true, value = (listener.item as Group).name, hint = "Group name ..")
                builder.setTitle("Rename Group")
                        .setPositiveButton("Rename", GroupNameSaveListener(this, builder)).show()
            }

            R.id.groupColor ->
            {
                listener.adapter.u.batchGroupColor(
                        arrayOf(listener.id).asList(), (listener.item as Group).color)
            }

            R.id.deleteGroup ->
            {
                listener.adapter.u.batchDeleteGroup(arrayOf(listener.id).asList())
            }

            R.id.emoji ->
            {
                val builder = listener.adapter.activity.alert(
                        true, value = (listener.item as Group).emoji, hint = "Group's emoji ..")

                builder.setTitle("Group Emoji")
                        .setMessage("Type below the emoji of the group.")
                        .setPositiveButton("Set Emoji", GroupEmojiSaveListener(this, builder)).show()
            }
        }
    }
}
