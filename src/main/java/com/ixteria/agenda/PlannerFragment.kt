/*
 * Shows a planner list backed by a PlannerAdapter that starts at a given date, today by default.
 * initView and the jump menu both replace the adapter, clearing the old one's disposables first.
 * onCheckDate rebuilds the list once today passes the start date. The overflow menu sends batch
 * actions to the current adapter.
 */
package com.ixteria.agenda

import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import org.joda.time.DateTime

class PlannerFragment: ContentFragment(), WithDate {
    override val layoutId: Int
        get() = R.layout.planner_fragment

    lateinit var list: RecyclerView
    lateinit var plannerAdapter: PlannerAdapter

    override fun initView(v: View) {
        // list must be set before setToday, which attaches the new adapter to it.
        list = v.findViewById(R.id.list)
        setToday()
        v.findViewById<RecyclerView>(R.id.list).hideUiOnScroll(
            activity!!.findViewById(R.id.toolbar),
            activity!!.findViewById(R.id.bottombar),
            activity!!.findViewById(R.id.note)
        )
    }

    override fun onOverflowItemClicked(menuItem: MenuItem) {
        logEvent("Planner selection menu", menuItem.title)
        when (menuItem.itemId) {
            R.id.deselect -> plannerAdapter.deselectAll()
            R.id.jump -> {
                activity!!.showDatePicker(
                    plannerAdapter.startDate
                ) { date ->
                    if (plannerAdapter.startDate == date)
                        activity!!.feedback("Already set to that date")
                    else {
                        plannerAdapter.disposables.clear()
                        plannerAdapter = PlannerAdapter(
                            activity!!, date!!
                        )
                        list.setMyAdapter(plannerAdapter)
                    }
                }
            }
            R.id.dayoff -> plannerAdapter.batchDayoff()
            R.id.color -> {
                // Colouring is gated on premium; a non-premium user returns here with no batch
                // change.
                if (activity!!.isNotPremium()) return
                plannerAdapter.batchColor()
            }
        }
    }

    private fun setToday() {
        // Skipped on first setup, when no adapter has been created yet.
        if (this::plannerAdapter.isInitialized) plannerAdapter.disposables.clear()
        plannerAdapter = PlannerAdapter(
            activity!!, DateTime().withTimeAtStartOfDay()
        )
        list.setMyAdapter(plannerAdapter)
    }

    override fun getMenuId(): Int =
        if (!plannerAdapter.selectionManager.isSelectMode) R.menu.planner_page
        else R.menu.planner_item_select

    override fun onCheckDate(updatedToday: DateTime) {
        // Rebuilds only when updatedToday is later than startDate. A jump to a future date stays
        // until that date is passed; a past jump date is reset to today.
        if (this::plannerAdapter.isInitialized && updatedToday.compareTo(
                plannerAdapter.startDate
            ) > 0
        ) initView(view!!)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        plannerAdapter.disposables.clear()
    }
}
