/*
 * Offers open, untrashed notes as search suggestions for a given date. Picking one creates a Task
 * in an async Realm transaction that links the note to that date with zero duration, then logs the
 * note's content count and its distance to the due date.
 */
package com.ixteria.agenda

import android.support.v4.app.FragmentActivity
import android.widget.AutoCompleteTextView
import org.joda.time.DateTime
import org.joda.time.Days

class AddTaskAdapter(activity: FragmentActivity, var date: DateTime, atv: AutoCompleteTextView) :
    MySearchAdapter(activity, atv) {

    override fun getFilteredList(constraint: CharSequence): List<SearchResult> {
        // open notes without a due date or due after six days before the date
        val notes = app.realm.where(Note::class.java)
            .equalTo("isDone", false)
            .equalTo("isTrashed", false)
            .beginGroup()
            .isNull("dueDate")
            .or()
            .greaterThan("dueDate", date.minusDays(6).toDate())
            .endGroup()
            .findAll()
        return mapNoteSearch(constraint, notes)
    }

    override fun onItemClick(position: Int, item: SearchResult) {
        // Only the note id is passed into the async transaction, and the note is read again there
        // through that transaction's realm.
        val id = (item.data as Note).id
        executeRealmAsync { realm ->
            val task = realm.createObject(Task::class.java, milliTime())
            val note = realm.getNote(id)
            task.date = date.toDate()!!
            task.note = note
            task.duration = 0.0
            // The day count runs from the task date to the due date: a note due two days later
            // logs 2, and an overdue one logs a negative number.
            logEvent("Task created", "Contents: ${note.contents.size}, Days from due date: ${if (note.dueDate == null) "No due date" else Days.daysBetween(date, DateTime(note.dueDate!!)).days}")
        }
    }
}
