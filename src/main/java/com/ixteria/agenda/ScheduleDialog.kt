/*
 * Bottom sheet that lists daily schedules through a ScheduleAdapter bound to the RecyclerView.
 * initView builds that adapter and wires the close button, the title and an overflow menu whose
 * choice calls the adapter's add. onDestroyView then reads the same adapter's recyclerView, so
 * initView must run first.
 */
package com.ixteria.agenda

import android.support.v4.app.FragmentActivity
import android.support.v7.widget.AppCompatImageButton
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText

class ScheduleDialog : MyBottomSheetFragment() {

    /**
     * Set only in initView; onDestroyView throws if it runs before initView assigned this.
     */
    lateinit var scheduleAdapter: ScheduleAdapter

    companion object {

        fun inst(): ScheduleDialog {
            return ScheduleDialog()
        }

    }

    override fun getLayoutId() = R.layout.schedule_dialog

    /**
     * Init view of schedule dialog.
     * Use layout's root view
     * to access (inflated) views.
     */
    override fun initView(v: View) {
        // Throws if the fragment is detached, since getActivity() is then null.
        val activity: FragmentActivity = getActivity()!!
        scheduleAdapter = ScheduleAdapter(activity)
        val rv = v.findViewById(R.id.list) as RecyclerView
        rv.setMyAdapter(scheduleAdapter)
        (v.findViewById(R.id.close) as AppCompatImageButton)
            .setOnClickBorderless {dismiss()}
        (v.findViewById(R.id.titleDialog) as AppCompatTextView)
            .let { it.text = "Daily Schedules" }
        (v.findViewById(R.id.overflow) as AppCompatImageButton)
            .setOnClickBorderless {
                (v.findViewById(R.id.overflow) as View)
                    .showMenu(R.menu.schedule_menu) {
                        scheduleAdapter.add()
                    }
            }
    }

    /**
     * Clear the focus of a focused EditText when the view is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after super.onDestroyView; findFocus gives null when nothing in the list has focus,
        // and only an EditText is cleared.
        scheduleAdapter.recyclerView.findFocus()?.let {
            if (it is EditText) it.clearFocus()
        }
    }

    override fun showKeyboardInitial() = false
}
