/*
 * Shows a bottom sheet of notes, either for one group or, when there is no group, for menu
 * position 2, 3 or 4, titled Recurring, Done or Trash. inst sets menuPos, group and scrollTo,
 * which initView reads when it builds the view, and for a group it also records an access time.
 * initView creates the NoteAdapter that overflow clicks, menu choice and the in/ex id filters all
 * go through. The title follows changes to the group until onDestroyView releases the adapter's
 * disposables and the group's listeners.
 */
package com.ixteria.agenda

import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.AppCompatImageButton
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View

class GroupDialog : MyBottomSheetFragment(), WithOverflow {
    var group: Group? = null
    lateinit var noteAdapter: NoteAdapter
    var scrollTo: Note? = null

    companion object {
        fun inst(group: Group?, menuPos: Int = -1, note: Note? = null): GroupDialog {
            val fragment = GroupDialog()
            fragment.menuPos = menuPos
            fragment.group = group
            fragment.scrollTo = note
            if (group != null) {
                // Only the id goes into the write, which looks the group up again through getGroup
                // instead of using the passed object.
                val id = group.id
                // Append the current time to the group's access history
                executeRealmObservable {
                    getGroup(it, id).apply {
                        // accessDates is a comma-separated list of millisecond times: a blank
                        // value becomes just the new time, otherwise a comma goes first, e.g.
                        // "100" becomes "100,250".
                        accessDates = "$accessDates${if (accessDates.isNotBlank()) "," else ""}${now().millis}"
                    }
                }.subscribe()
            }
            return fragment
        }
    }

    var menuPos = -1
    override fun initView(v: View) {
        val activity = activity!!
        noteAdapter = NoteAdapter(activity, menuPos, group, dimenResPx(R.dimen.toolbarSmall))
        val list = v.findViewById<RecyclerView>(R.id.list)
        list.setMyAdapter(noteAdapter)
        // This must run after noteAdapter is assigned, because navigation goes through the
        // adapter.
        scrollTo?.apply { noteAdapter.u.navigateToNote(this) }
        val titleTV = v.findViewById<AppCompatTextView>(R.id.titleDialog)
        // A null group with any menuPos other than 2 to 4 ends in error, so callers must pass one
        // or the other.
        titleTV.text = when {
            group != null -> group!!.title
            menuPos == 2 -> "Recurring"
            menuPos == 3 -> "Done"
            menuPos == 4 -> "Trash"
            else -> error("")
        }
        v.findViewById<AppCompatImageButton>(R.id.close)
                .setOnClickBorderless { this@GroupDialog.dismiss() }

        val noteButton = v.findViewById<FloatingActionButton>(R.id.note)
        noteButton.setOnClick {
            NoteDialog.inst(group = this@GroupDialog.group).showWithAnimation(this@GroupDialog.activity!!, noteAdapter.recyclerView)
        }
        initOverflow(activity, v.findViewById(R.id.overflow))
        // Selecting spins this screen's overflow, not the main toolbar's behind it
        noteAdapter.selectionManager.overflow = v.findViewById(R.id.overflow)
        group?.addChangeListener<Group> { group ->
            if (!group.isValid)
                return@addChangeListener
            v.findViewById<AppCompatTextView>(R.id.titleDialog).text = group.title
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.group_dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the adapter's subscriptions so they don't outlive the view.
        noteAdapter.disposables.clear()
        // The title listener of initView goes with the view.
        group?.removeAllChangeListeners()
    }

    override fun showKeyboardInitial(): Boolean {
        return false
    }

    /**
     * The overflow shows the selection menu while notes are selected and the page menu otherwise.
     */
    override fun getMenuId(): Int
        = if (noteAdapter.selectionManager.isSelectMode)
            R.menu.note_select else R.menu.notes_page

    override fun onOverflowItemClicked(menuItem: MenuItem) {
        noteAdapter.u.onOptionClicked(menuItem)
    }

    override fun getInIds(): IntArray?
        = noteAdapter.u.inIds
    override fun getExIds(): IntArray?
        = noteAdapter.u.exIds
}
