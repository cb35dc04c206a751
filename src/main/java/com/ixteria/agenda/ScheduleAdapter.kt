/*
 * Shows every stored Schedule, sorted by title, as an editable row and writes each change back to
 * the Realm database. Title and duration are saved only when their field loses focus, while
 * checkboxes and switches are saved on each toggle. Tapping a text field scrolls the list so that
 * field sits near the top. Deleting goes through a confirmation dialog and an asynchronous delete,
 * and the row then leaves the list through the object listener set in onBind.
 */
package com.ixteria.agenda

import android.support.v4.app.FragmentActivity
import android.support.v7.widget.AppCompatCheckBox
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.AppCompatImageButton
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.GridLayout
import android.support.v7.widget.SwitchCompat
import android.transition.TransitionManager
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView

class ScheduleAdapter(activity: FragmentActivity): MyAdapter<Schedule>(activity){

    override fun getActualCount() = items.size
    override fun getLayoutId() = R.layout.schedule_adapter

    /**
     * Queried once, when the adapter is built. Later rows from add() are appended at the end and
     * not re-sorted.
     */
    val items = app.realm.where(Schedule::class.java).sort("title").findAll().toArrayList()

    override fun onBind(h: MyHolder, pos: Int, payloads: MutableList<Any>) {
        val v = h.itemView
        val schedule = items[pos]!!

        // Uses the holder's current layout position, so the right row is removed even if rows have
        // moved since binding.
        schedule.setObjectListener { if(it.isDeleted()) notifyItemRemoved(h.layoutPosition) }

        v.findViewById<EditText>(R.id.title).setText(schedule.title)
        // On finger lift, the scroll argument is minus the field's offset in the list less the
        // margin; with row top 400, field top 50 and a 30 px margin it is -420.
        v.findViewById<AppCompatEditText>(R.id.duration).setOnTouchListener { view, motionEvent ->
            if (motionEvent.actionMasked == MotionEvent.ACTION_UP)
                recyclerView.scrollYAnimator(-(v.top + v.findViewById<AppCompatEditText>(R.id.duration).top - dpToPx(TOP_SCROLL_MARGIN_DP))).start()
            // The event is still passed to the field, so focus and cursor placement work as usual.
            v.findViewById<AppCompatEditText>(R.id.duration).onTouchEvent(motionEvent)
        }
        v.findViewById<EditText>(R.id.title).setOnTouchListener { view, motionEvent ->
            if (motionEvent.actionMasked == MotionEvent.ACTION_UP)
                recyclerView.scrollYAnimator(-(v.top + v.findViewById<EditText>(R.id.title).top - dpToPx(TOP_SCROLL_MARGIN_DP))).start()
            v.findViewById<EditText>(R.id.title).onTouchEvent(motionEvent)
        }

        // The row label is 1-based, so position 0 shows "#1".
        v.findViewById<TextView>(R.id.nbr).text = "#${pos+1}"
        // A null or zero duration shows an empty field rather than "0".
        v.findViewById<AppCompatEditText>(R.id.duration).setText(if(schedule.duration != null && schedule.duration != 0.0) schedule.duration!!.string() else "")
        v.findViewById<EditText>(R.id.title).setOnFocusChangeListener { view, b ->
            if(!schedule.isValid) return@setOnFocusChangeListener
            // Writes only when focus is lost and the trimmed text differs from the stored title.
            if(!b && schedule.title != v.findViewById<EditText>(R.id.title).trimmed()) executeRealm {
                schedule.title = v.findViewById<EditText>(R.id.title).trimmed()
            }
        }

        v.findViewById<AppCompatEditText>(R.id.duration).setOnFocusChangeListener { view, b ->
            if(!schedule.isValid) return@setOnFocusChangeListener
            if(!b && schedule.duration != v.findViewById<AppCompatEditText>(R.id.duration).doubleOrNull()) executeRealm {
                // Empty or unparsable text is stored as 0.0.
                schedule.duration = v.findViewById<AppCompatEditText>(R.id.duration).doubleOrNull() ?: 0.0
            }
        }

        // Each weekday box and the holiday switch save on every toggle.
        v.findViewById<AppCompatCheckBox>(R.id.mon).init(schedule.mon){executeRealm{ r -> schedule.mon = it}}
        v.findViewById<AppCompatCheckBox>(R.id.tue).init(schedule.tue){executeRealm{ r -> schedule.tue = it}}
        v.findViewById<AppCompatCheckBox>(R.id.wed).init(schedule.wed){executeRealm{ r -> schedule.wed = it}}
        v.findViewById<AppCompatCheckBox>(R.id.thu).init(schedule.thu){executeRealm{ r -> schedule.thu = it}}
        v.findViewById<AppCompatCheckBox>(R.id.fri).init(schedule.fri){executeRealm{ r -> schedule.fri = it}}
        v.findViewById<AppCompatCheckBox>(R.id.sat).init(schedule.sat){executeRealm{ r -> schedule.sat = it}}
        v.findViewById<AppCompatCheckBox>(R.id.sun).init(schedule.sun){executeRealm{ r -> schedule.sun = it}}
        v.findViewById<SwitchCompat>(R.id.hol).init(schedule.hol){executeRealm{ r -> schedule.hol = it}}

        // Shows or hides the schedule details and stores the active state
        val applyEnabled: (Boolean) -> Unit = { enabled ->
                val visibility = iff(enabled, View.VISIBLE, View.GONE)
                v.findViewById<AppCompatEditText>(R.id.duration).visibility = visibility
                v.findViewById<AppCompatTextView>(R.id.durationLbl).visibility = visibility
                v.findViewById<GridLayout>(R.id.grid).visibility = visibility

            executeRealm { schedule.isActive = enabled }
        }
        // The initial call also stores the current state again in a write transaction.
        applyEnabled(schedule.isActive)
        v.findViewById<SwitchCompat>(R.id.enabled).init(schedule.isActive){
            // Animates the show and hide across the whole list.
            TransitionManager.beginDelayedTransition(recyclerView)
            applyEnabled(it)
        }

        v.findViewById<AppCompatImageButton>(R.id.menu).setOnClickBorderless {
            v.findViewById<AppCompatImageButton>(R.id.menu).showMenu(R.menu.schedule_item){
                if(it.itemId == R.id.delete) {
                    activity.alert()
                        .setTitle("Delete Activity")
                        .setMessage("Delete '${schedule.title}'?")
                        .setPositiveButton("Delete", MyDialogCallback {
                            val id = schedule.id
                            // The row is taken from the list first, and the delete runs off the UI
                            // thread by id, since the managed object is not passed across threads.
                            items.removeAt(h.layoutPosition)
                            executeRealmAsync { it.where(Schedule::class.java).equalTo("id", id).findFirst()!!.delete() }
                        })
                        .show()
                }
            }
        }

    }

    /**
     * The new Schedule's primary key is the current time in milliseconds, and it starts with a
     * placeholder title.
     */
    fun add() {
        logEvent("Schedule created", "")
        var s: Schedule? = null
        executeRealm{ s = it.createObject(Schedule::class.java, milliTime()).apply {  title = "New activity" }}
        items.add(s)
        // The list is then scrolled to the new row so it is in view.
        notifyItemInserted(items.lastIndex)
        recyclerView.smoothScrollToPosition(items.lastIndex)
    }



}
