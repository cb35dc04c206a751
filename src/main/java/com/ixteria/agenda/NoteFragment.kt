/*
 * Shows notes in a list driven by a NoteAdapter, which is rebuilt whenever the view is set up or
 * the day changes. Each replacement first clears the old adapter's disposables. The menu and
 * overflow handling follow the current adapter's selection state.
 */
package com.ixteria.agenda

import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import org.joda.time.DateTime

class NoteFragment : ContentFragment(), WithDate {
    override val layoutId: Int
        get() = R.layout.note_fragment

    lateinit var noteAdapter: NoteAdapter

    override fun initView(v: View) {
        // isInitialized skips the very first call, when no adapter exists yet; later calls clear
        // the previous adapter's disposables before it is dropped.
        if (this::noteAdapter.isInitialized) noteAdapter.disposables.clear()
        noteAdapter = NoteAdapter(activity!!, -1)
        v.findViewById<RecyclerView>(R.id.list).setMyAdapter(noteAdapter)
        v.findViewById<RecyclerView>(R.id.list).hideUiOnScroll(
            activity!!.findViewById(R.id.toolbar),
            activity!!.findViewById(R.id.bottombar),
            activity!!.findViewById(R.id.note)
        )
    }

    override fun onOverflowItemClicked(menuItem: MenuItem) {
        noteAdapter.u.onOptionClicked(menuItem)
    }

    override fun getMenuId(): Int =
        if (!noteAdapter.selectionManager.isSelectMode) R.menu.notes_page
        else {
            // Group index 0 picks the note selection menu; any other index picks the group
            // selection menu.
            if (noteAdapter.selectionManager.selectedGroupIdx == 0) R.menu.note_select
            else R.menu.group_select
        }

    override fun getExIds(): IntArray?
        = noteAdapter.u.exIds
    override fun getInIds(): IntArray?
        = noteAdapter.u.inIds

    /**
     * The adapter current at teardown gets clear() on its disposables; a replaced one got it in
     * initView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        noteAdapter.disposables.clear()
    }

    override fun onCheckDate(updatedToday: DateTime) {
        // The view is rebuilt only when today differs from the adapter's date; view!! assumes the
        // view still exists.
        if (this::noteAdapter.isInitialized && updatedToday != noteAdapter.today)
            initView(view!!)
    }
}
