package com.ixteria.agenda

import android.support.v4.app.i
import android.widget.AutoCompleteTextView
import org.joda.time.DateTime
import org.joda.time.Days

class AddTaskAdapter(activity: i, var date: DateTime, atv: AutoCompleteTextView) :
    MySearchAdapter(activity, atv) {

    override fun getFilteredList(constraint: CharSequence): List<SearchResult> {
        // open notes without a due date or due after six days before the date
        val notes = app.realm.a(Note::class.java)
            .a("isDone", false)
            .a("isTrashed", false)
            .a()
            .a("dueDate")
            .c()
            .b("dueDate", date.minusDays(6).toDate())
            .b()
            .e()
        return mapNoteSearch(constraint, notes)
    }

    /**
     * Only the note id crosses into the async block; the note is loaded again from that block's
     * realm before it is linked to the task.
     */
    override fun onItemClick(position: Int, item: SearchResult) {
        val id = (item.data as Note).id
        executeRealmAsync { realm ->
            val task = realm.a(Task::class.java, milliTime())
            val note = realm.getNote(id)
            task.date = date.toDate()!!
            task.note = note
            task.duration = 0.0
            // The day count is negative when the note was due before this date.
            logEvent("Task created", "Contents: ${note.contents.size}, Days from due date: ${if (note.dueDate == null) "No due date" else Days.daysBetween(date, DateTime(note.dueDate!!)).days}")
        }
    }
}
