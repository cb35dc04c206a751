/*
 * Shows one planner day's notes and tasks as a sectioned list inside a row of the parent planner
 * list. Notes form group 0 and tasks form group 1. A sectioned Realm change listener turns inserts
 * and removals into row updates. onBind maps each row position to a group and relative position,
 * then attaches per-object listeners that patch the row's views as fields change. Task rows also
 * hold a keyboard subscription that lives in both plannerAdapter.disposables and the row's
 * R.bool.disposable tag, so rebinding or removing the row must dispose it and drop it from the
 * set.
 */
package com.ixteria.agenda

import android.content.Context
import android.graphics.PorterDuff
import android.os.Build
import android.support.v4.app.FragmentActivity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.planner_adapter_sub.view.*
import org.joda.time.DateTime

class PlannerSubAdapter(activity: FragmentActivity, val plannerItem: PlannerAdapter.PlannerItem, val plannerAdapter: PlannerAdapter, val posInPlanner: Int)
    : MyLinearAdapter<MyRealmObject>(activity, plannerAdapter.recyclerView) {
    /**
     * Indexed by group number, so the order must match the section order given to addSections in
     * init.
     */
    val headers = arrayOf("Due this day:", "Tasks:")
    /**
     * Lets a relative position be tested as relPos.isHeader; the JvmName keeps this getter from
     * clashing on the JVM with the inherited isHeader(Int) method it delegates to.
     */
    private val Int.isHeader @JvmName("isHeaderRow") get() = this@PlannerSubAdapter.isHeader(this)
    
    override fun getLayoutId(): Int
        = R.layout.planner_adapter_sub
    
    init {
        // The argument order fixes the group indices: notes are group 0 and tasks are group 1,
        // which headers and onBind's when(g) rely on.
        addSections(plannerItem.notes, plannerItem.tasks)
        // The listener receives the absolute row, its group, its position within that group and
        // whether it was inserted; the second listener is deliberately empty.
        addSectionedRealmChangeListener({ pos: Int, group: Int, relPos: Int, inserted: Boolean ->
            if (inserted) {
                onInserted(pos)
                // The header row below the inserted one has to be refreshed
                if (relPos.isHeader && getNumberOfRowsInGroup(group) > 1)
                    // The count must exceed one, so that a row after the inserted one exists in
                    // the same group and can drop its header.
                    onChanged(pos + 1, headerPayload)
            } else {
                onRemoved(pos)
                // After a header row is removed, the row that moved up into pos leads the group
                // and needs its header shown, provided the group still has a row.
                if (relPos.isHeader && getNumberOfRowsInGroup(group) > 0)
                    onChanged(pos, headerPayload)
            }
        }, { _: Int, _: Int -> })
    }
    
    /**
     * Disposes the row's keyboard subscription before the base class removes the view, so no
     * subscription keeps writing for a row that is gone.
     */
    override fun onRemoved(pos: Int) {
        val groupView = linearLayout.getChildAt(pos)
        
        // Assumes the linear layout's child index equals the row position.
        val disposable = groupView.getTag(R.bool.disposable)
        if (disposable != null) {
            disposable as Disposable
            if (!disposable.isDisposed) {
                plannerAdapter.disposables.remove(disposable)
                disposable.dispose()
                // Clearing the tag keeps a later rebind of this view from finding the already
                // disposed subscription.
                groupView.setTag(R.bool.disposable, null)
            }
        }
        
        super.onRemoved(pos)
    }
    
    override fun onBind(itemView: View, pos: Int, vararg payloads: Any) {
        // A value of -1 means the position lies outside every section; the error is reported and
        // the row is left unbound.
        val (g, rp) = getGroupAndPosRel(pos)
        if (g == -1 || rp == -1) {
            processCaughtError(Exception("g = $g, rp = $rp"))
            return
        }
        
        val t = getItem<MyRealmObject>(g, rp)
        
        // Always returns true; onBind uses that result to treat a header payload as fully handled.
        fun bindHeader(): Boolean {
            return if (rp.isHeader) {
                itemView.header.visibility = View.VISIBLE
                itemView.header.text = headers[g]
                true
            } else {
                itemView.header.visibility = View.GONE
                true
            }
        }
        
        fun bindRest() {
            when (g) {
                0 -> {
                    t as Note
                    
                    // Object listeners return early when the object is no longer valid, for
                    // example after it was deleted.
                    t.setObjectListener {
                        if (!t.isValid) return@setObjectListener
                        
                        if (it.isFieldChanged("isDone")) itemView.content.strikeThrough(t.isDone)
                        if (it.isFieldChanged("contents")) itemView.content.text = "${t.title} "
                    }
                    
                    // The title is re-read whenever the contents list changes.
                    t.contents.setCollectionListener(true) {
                        if (!t.isValid) return@setCollectionListener
                        itemView.content.text = "${t.title} "
                    }
    
                    t.tasks!!.setCollectionListener(true) {
                        if (!t.isValid) return@setCollectionListener
                        // The total is the sum of the task durations, so tasks of 1.5 and 2.0 pass
                        // 3.5 to pluralize("hour").
                        itemView.subContent.text = "${t.tasks.sumByDouble { it.duration }.pluralize("hour")} allocated"
                    }
                    
                    // The current values are written now as well, so the row is correct before any
                    // listener fires.
                    itemView.content.text = "${t.title} "
                    itemView.content.strikeThrough(t.isDone)
                    itemView.subContent.text = "${t.tasks.sumByDouble { it.duration }.pluralize("hour")} allocated"
                    
                    itemView.icon.setImageResource(R.drawable.ic_star)
                    // Context.getColor exists only from API 23 (M); older versions use the
                    // deprecated Resources.getColor.
                    itemView.icon.setColorFilter(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) getApp().getColor(R.color.blue) else getApp().resources.getColor(R.color.blue), PorterDuff.Mode.SRC_ATOP)
                    
                    // INVISIBLE, unlike GONE, keeps the duration field's space in the layout on
                    // note rows.
                    itemView.duration.visibility = View.INVISIBLE
    
                    itemView.mainLayout.setOnClick(View.OnClickListener {
                        showMenu(activity, itemView, t, plannerItem.date)
                    })
                }
                1 -> {
                    t as Task
                    
                    t.setObjectListener {
                        if (!t.isValid)
                            return@setObjectListener
                        
                        if (it.isFieldChanged("note"))
                            itemView.content.text = t.note!!.title
                        
                        if (it.isFieldChanged("suffix"))
                            if (!t.suffix.isBlank()) {
                                itemView.subContent.visibility = View.VISIBLE
                                itemView.subContent.text = t.suffix
                            } else
                                itemView.subContent.visibility = View.GONE
                        
                        if (it.isAnyFieldChanged("isDone", "note"))
                            // A task is struck through when it is done or when its note is done,
                            // so a change to either field recomputes the state.
                            itemView.content.strikeThrough(t.isDone || t.note!!.isDone)
                        
                        if (it.isFieldChanged("duration")) {
                            // A duration of 0.0 shows an empty field instead of a number.
                            itemView.duration.setText(if (t.duration == 0.0) "" else t.duration.stringNoComma())
                        }
                    }
                    
                    itemView.content.text = t.note!!.title
    
                    if (!t.suffix.isBlank()) {
                        itemView.subContent.visibility = View.VISIBLE
                        itemView.subContent.text = t.suffix
                    } else
                        itemView.subContent.visibility = View.GONE
                    
                    itemView.content.strikeThrough(t.isDone || t.note!!.isDone)
                    itemView.duration.setText(if (t.duration == 0.0) "" else t.duration.stringNoComma())
                    
                    itemView.icon.setImageResource(R.drawable.ic_pin)
                    itemView.icon.setColorFilter(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) getApp().getColor(R.color.green) else getApp().resources.getColor(R.color.green), PorterDuff.Mode.SRC_ATOP)
                    
                    itemView.duration.visibility = View.VISIBLE
    
                    itemView.duration.setOnTouchListener { _, event ->
                        // Scroll the planner so that the tapped row ends up 100dp below the top
                        if (event.actionMasked == MotionEvent.ACTION_UP) {
                            // Adds up the planner row's top, this list's top inside it and the
                            // item's top to get the row's offset. For example, 400 px with a 100
                            // dp margin at density 2 (200 px) gives needs = -200.
                            val plannerRow = rootList.layoutManager!!.findViewByPosition(posInPlanner)!!
                            val actualY = plannerRow.top + parentLayout.top + itemView.top
                            val needs = -(actualY - dpToPx(TOP_SCROLL_MARGIN_DP))
                            
                            rootList.scrollYAnimator(needs).start()
                        }
                        // The event is still passed to the field's own handler, so focus and the
                        // cursor keep working; its result becomes the listener's return value.
                        itemView.duration.onTouchEvent(event)
                    }
    
                    itemView.mainLayout.setOnClick(View.OnClickListener {
                        showMenu(activity, itemView, t, plannerItem.date)
                    })
    
                    // Save the edited duration once the keyboard is hidden
                    val disposable = keyboardObservable.subscribe {
                        // Emissions above zero are ignored, as are rows whose task is no longer
                        // valid.
                        if (!t.isValid || it > 0) return@subscribe
                        
                        // Every bound task row subscribes to the same observable, so only the row
                        // whose duration field has focus saves anything.
                        if (!itemView.duration.hasFocus()) return@subscribe
                        
                        // No write happens when the parsed text equals the stored duration.
                        if (t.duration != itemView.duration.doubleOrNull()) {
                            // Only the id and the text read now cross into the async block, because
                            // Realm objects are confined to the thread that loaded them and the row
                            // may be rebound. Empty or unparsable text is saved as 0.0.
                            val id = t.id
                            val duration = itemView.duration.doubleOrNull() ?: 0.0
                            executeRealmAsync { realm -> realm.getTask(id).duration = duration }
                        }
                    }
                    // The new subscription is added to the adapter-wide set before the old one is
                    // taken out.
                    plannerAdapter.disposables.add(disposable)
                    
                    // Replace the subscription previously attached to this row
                    val oldValue = itemView.getTag(R.bool.disposable)
                    if (oldValue != null) {
                        oldValue as Disposable
                        if (!oldValue.isDisposed) {
                            plannerAdapter.disposables.remove(oldValue)
                            oldValue.dispose()
                        }
                    }
                    itemView.setTag(R.bool.disposable, disposable)
                }
            }
        }
        
        // A header payload only rebinds the header
        val headerOnly = if (payloads.contains(headerPayload)) bindHeader() else false
        // Because bindHeader always returns true, any header payload skips bindRest; without that
        // payload the whole row is bound again.
        if (!headerOnly) {
            bindHeader()
            bindRest()
        }
    }

    /**
     * Builds the row's popup menu. Each choice is applied through the callback, which writes to
     * Realm by id rather than through the bound object.
     */
    fun showMenu(activity: FragmentActivity, anchor: View, item: MyRealmObject, date: DateTime) {
        val callback = fun(menuItem: MenuItem) {
            logEvent("Planner sub item menu", menuItem.title)
            
            val id = item.id
            
            when (menuItem.itemId) {
                R.id.done -> {
                    // isNote and id are read here so that the async block needs no access to item.
                    val isNote = item is Note
                    
                    executeRealmAsync {
                        if (isNote)
                            it.findObj<Note>(id)!!.isDone = true
                        else
                            it.findObj<Task>(id)!!.isDone = true
                    }
                }
                R.id.undone -> {
                    val isNote = item is Note
                    
                    executeRealmAsync {
                        if (isNote)
                            it.findObj<Note>(id)!!.isDone = false
                        else
                            it.findObj<Task>(id)!!.isDone = false
                    }
                }
                R.id.delete -> {
                    // Only tasks reach this branch, because menuResToShowOnly keeps delete off the
                    // menu for notes.
                    executeRealmAsync { realm -> realm.getTask(id).deleteFromRealm() }
                    feedback(activity, "Task is deleted")
                }
                R.id.edit -> {
                    val task = item as? Task
    
                    // Editing a task opens the dialog for its note; editing a note opens that note
                    // itself.
                    val newInstance = if (task != null && task.note != null)
                        NoteDialog.inst(task.note!!)
                    else
                        NoteDialog.inst(item as Note)
                    
                    newInstance.showWithAnimation(activity, plannerAdapter.recyclerView)
                }
                R.id.navigate -> {
                    (activity as MainActivity).navigateToNote((item as? Note) ?: (item as Task).note!!)
                }
                R.id.move -> {
                    // Only tasks get the move entry, so this cast holds.
                    val task = item.cast<Task>()
                    val initialDate = DateTime(task.date)
                    // A picked date later than the note's due date is rejected with a warning.
                    // Otherwise the task's date is set to the picked value.
                    activity.showDatePicker(initialDate) { editedDate ->
                        if (task.note!!.dueDate != null && editedDate!! > DateTime(task.note!!.dueDate!!))
                            warn(activity, "Task must not be later than the due date of the note.")
                        else
                            executeRealmObservable { realm -> realm.getTask(id).date = editedDate!!.toDate()!! }.subscribe()
                    }
                }
                R.id.suffix -> {
                    // The input is prefilled with the current suffix; OK saves the trimmed text.
                    val input = activity.alert(true, (item as Task).suffix, "Task's suffix ..")
                    
                    input
                            .setTitle("Set suffix")
                            .setPositiveButton("OK", MyDialogCallback {
                                executeRealmObservable { realm -> realm.getTask(id).suffix = input.input!!.trimmed() }.subscribe()
                            })
                            .show()
                }
            }
        }
    
        // A task hides whichever of done or undone matches its current state, so a done task
        // offers only undone.
        val menuResToEliminate = if (item is Task) intArrayOf(if (item.isDone) R.id.done else R.id.undone) else null
        // A note shows only edit, navigate and whichever of done or undone changes its state.
        val menuResToShowOnly = if (item is Note) intArrayOf(R.id.edit, if (item.isDone) R.id.undone else R.id.done, R.id.navigate) else null
        
        // For any item one of the two filter arrays is null: notes are filtered by the show-only
        // list and tasks by the eliminate list.
        anchor.showMenu(R.menu.task_item, callback, menuResToEliminate, menuResToShowOnly)
    }
}
