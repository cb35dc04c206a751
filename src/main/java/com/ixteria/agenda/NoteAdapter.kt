/*
 * Shows Realm notes and groups as cards in a two-column staggered grid, split into titled
 * sections, with multi-select and batch actions. The constructor picks the sections from menuPos:
 * 3 and 4 each give one section (done notes or trashed notes); any other value gives the main
 * screen, with eight sections at top level or seven inside a group. A Realm change listener turns
 * inserts and removals into item notifications, and onBind and onViewAttached draw each card and
 * animate its icons according to its section index. The inner Helper, held in u, owns selection
 * handling, card colours, the menu id lists and the batch dialogs. Its confirm listeners receive
 * the Helper and a list of selected ids. selectionManager keeps selected ids in two sections, 0
 * for notes and 1 for groups.
 */
package com.ixteria.agenda

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.AppCompatImageButton
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.MenuItem
import android.view.View

import io.reactivex.disposables.CompositeDisposable
import io.realm.RealmResults
import io.realm.Sort

import kotlinx.android.synthetic.main.note_adapter_card.view.*

import org.joda.time.DateTime
import org.joda.time.DateTimeConstants

/**
 * menuPos decides which sections load. A non-null group limits every query to that group's notes
 * and removes the Groups section.
 */
@SuppressLint("UseSparseArrays")
class NoteAdapter(activity: FragmentActivity, var menuPos: Int, var group: Group? = null,
                  var toolbarHeightPx: Int = dimenResPx(R.dimen.toolbar)): MySectionedAdapter<MyRealmObject>(activity)
{
    /**
     * Gathers the adapter's operations so that listener classes can be handed one object; they act
     * through it and through noteAdapter.
     */
    inner class Helper
    {
        // Gives listeners that only receive the Helper a way back to the outer adapter and its
        // notify methods.
        val noteAdapter: NoteAdapter get() = this@NoteAdapter

        fun navigateToNote(note: Note)
        {
            val id = note.id
            // The sections are flattened in display order, and the index of the first Note with
            // the same id is used as the scroll position. Matching is by id, so a different Realm
            // instance of the same note still finds its row.
            val position = sections.flatten().indexOfFirst { it is Note && it.id == id }

            // This is -1 when no loaded section holds the note, for example a done note on the
            // main screen, whose queries all require isDone false.
            if (position == -1)
            {
                // The error is only reported; the list does not scroll.
                processCaughtError(Exception("Note not found"))
            }
            else
            {
                manager.smoothScrollTo(activity, position)
            }
        }

        // Handles the selection-mode menu. The choice is logged before dispatch, and each limit
        // check returns before any dialog opens.
        fun onOptionClicked(menuItem: MenuItem)
        {
            logEvent("Note selection menu", menuItem.title)

            when (menuItem.itemId)
            {
                R.id.batchNoteColor ->
                {
                    // When the check returns true, no colour picker is shown.
                    if (exceedsColorLimit(activity, null)) return

                    // Only section 0 is read, so only selected notes are recoloured, never
                    // selected groups.
                    batchNoteColor(selectionManager.sections[0].toArrayList())
                }

                R.id.deselect -> exitSelectMode()

                R.id.batchDelete -> batchDelete()

                R.id.batchTransfer -> batchTransfer()

                R.id.batchRestore -> batchRestore()

                R.id.batchPin ->
                {
                    if (exceedsPinLimit(activity)) return

                    batchPin()
                }

                R.id.batchDone -> batchDone()

                R.id.batchUndone -> batchUndone()

                R.id.batchTrash -> batchTrash()

                R.id.createGroup ->
                {
                    if (exceedsGroupLimit(activity)) return

                    // Groups do not nest, so creating a group is refused while this adapter shows
                    // one group's contents.
                    if (group != null)
                    {
                        feedback(activity, "Can't create new group inside another group")
                    }
                    else
                    {
                        // The dialog itself is passed to OnOptionClickedListener along with the
                        // Helper, so the listener can read the dialog when Create is pressed.
                        activity.alert(true, null, "Group name ..").apply {
                            setTitle("Create Group")
                            setPositiveButton("Create", OnOptionClickedListener(this@Helper, this)).show()
                        }
                    }
                }

                R.id.combine -> combineNotesOrGroupsAsSingleGroup()
            }
        }

        fun exitSelectMode()
        {
            // Notification happens only when deselectAll returns true, so leaving an already-empty
            // selection redraws nothing.
            if (selectionManager.deselectAll())
            {
                // Redraw every card as deselected
                notifyItemRangeChanged(0, itemCount, deselectAllPayload)
            }
        }

        // Notes are toggled in selection section 0 and groups in section 1. The SelectionManager
        // messages show that the two kinds are not meant to be mixed in one selection.
        fun trySelectItem(h: MyHolder, item: MyRealmObject)
        {
            with(h.itemView) {
                when (item)
                {
                    is Note ->
                    {
                        selectionManager.toggleSelection(item.id, card, 0)
                    }

                    is Group ->
                    {
                        selectionManager.toggleSelection(item.id, card, 1)
                    }

                    else -> throw IllegalStateException("")
                }
            }
        }

        // Tints the card background with the item's colour, or with colorContent when it has none.
        // Cards that are already selected are left alone, so their selected-state drawable is not
        // overwritten.
        fun setCardColor(h: MyHolder, item: MyRealmObject)
        {
            with(h.itemView) {
                when (item)
                {
                    is Note ->
                    {
                        if (!card.isSelected)
                        {
                            // The background must be a StateListDrawable, or the cast throws.
                            // Calling mutate on it and on the ripple gives this card its own
                            // drawable state, so the colour change does not spread to other cards
                            // that share the same drawable.
                            val states = card.background as StateListDrawable
                            states.mutate()
                            // When the current state is not a RippleDrawable, the card keeps its
                            // background unchanged.
                            val ripple = states.current as? RippleDrawable

                            if (ripple != null)
                            {
                                ripple.mutate()
                                val drawable = ripple.getDrawable(0) as GradientDrawable

                                // Layer 0 of the ripple is the coloured shape. On API 23 and above
                                // the themed Context.getColor is used; on older versions the
                                // Resources overload is used.
                                drawable.setColor(item.color ?: if (Build.VERSION.SDK_INT >= 23)
                                                                   app.getColor(R.color.colorContent)
                                                               else
                                                                   app.resources.getColor(R.color.colorContent))
                                card.background = states
                            }
                        }
                    }
                    is Group ->
                    {
                        // Group cards use the same tinting path as notes, with the group's own
                        // colour.
                        if (!card.isSelected)
                        {
                            val states = card.background as StateListDrawable
                            states.mutate()
                            val ripple = states.current as? RippleDrawable

                            if (ripple != null)
                            {
                                ripple.mutate()
                                val drawable = ripple.getDrawable(0) as GradientDrawable

                                drawable.setColor(item.color ?: if (Build.VERSION.SDK_INT >= 23)
                                                                   app.getColor(R.color.colorContent)
                                                               else
                                                                   app.resources.getColor(R.color.colorContent))
                                card.background = states
                            }
                        }
                    }

                    else -> throw IllegalStateException("")
                }
            }
        }

        // Both lists are null outside select mode; inside it they come from the selection-based
        // variants below.
        val exIds: IntArray?
            get() = if (selectionManager.isSelectMode) selectExIds else null

        val inIds: IntArray?
            get() = if (selectionManager.isSelectMode) selectInIds else null

        // A list is built only while notes (selection section 0) are selected and the screen is
        // not trash (4). For example, menuPos 3 yields batchDelete, batchRestore and batchDone;
        // any other menuPos yields batchUndone in place of batchDone.
        val selectExIds: IntArray?
            get() = if (selectionManager.selectedGroupIdx != 0 || menuPos == 4)
                        null
                    else
                        intArrayOf(R.id.batchDelete, R.id.batchRestore,
                                   if (menuPos == 3) R.id.batchDone else R.id.batchUndone)

        // This is the trash counterpart: a list exists only with notes selected and menuPos 4, and
        // it holds batchDelete, batchRestore and deselect.
        val selectInIds: IntArray?
            get() = if (selectionManager.selectedGroupIdx != 0 || menuPos != 4)
                        null
                    else
                        intArrayOf(R.id.batchDelete, R.id.batchRestore, R.id.deselect)

        // Builds the list for one note's own menu. It is null for a null note or on the trash
        // screen. A pinned note with menuPos 0 yields delete, restore, undone and pin; an unpinned
        // note gets unpin in place of pin.
        fun getExIds(note: Note?): IntArray?
        {
            return if (note == null || menuPos == 4)
                        null
                   else
                        mutableListOf(R.id.delete, R.id.restore,
                                      if (menuPos == 3) R.id.done else R.id.undone,
                                      if (note.isPinned) R.id.pin else R.id.unpin).toIntArray()
        }

        fun getInIds(hasSelection: Boolean): IntArray?
        {
            // A list is returned only when there is a selection and the screen is trash.
            return if (!hasSelection || menuPos != 4) null
                   else intArrayOf(R.id.delete, R.id.restore, R.id.info)
        }

        // With all false, hidden groups are filtered out. The results are always sorted by name,
        // and the !! only narrows the nullable type of findAll.
        fun getGroups(all: Boolean): RealmResults<Group>
        {
            return app.realm
                .where(Group::class.java)
                .run {
                    if (!all)
                        equalTo("isHidden", false)
                    else
                        this
                }
                .sort("name")
                .findAll()!!
        }

        fun batchDelete()
        {
            // Each batch action copies the selected note ids when its dialog opens. The listener
            // therefore works on that snapshot, even if the selection changes before confirmation.
            val list = selectionManager.sections[0].toArrayList()

            activity.alert().apply {
                setTitle("Delete Forever")
                // The count shown is the size of the snapshot taken above.
                setMessage("${list.size} notes will be permanently deleted.")
                setPositiveButton("Delete", BatchDeleteListener(this@Helper, list)).show()
            }
        }

        fun batchDone()
        {
            val list = selectionManager.sections[0].toArrayList()

            activity.alert().apply {
                setTitle("Mark notes as done")
                setMessage("All the selected notes will be marked as done.")
                setPositiveButton("OK", BatchDoneListener(this@Helper, list)).show()
            }
        }

        fun batchUndone()
        {
            val list = selectionManager.sections[0].toArrayList()

            activity.alert().apply {
                setTitle("Mark notes as not done")
                setMessage("All the selected notes will be marked as not done.")
                setPositiveButton("OK", BatchUndoneListener(this@Helper, list)).show()
            }
        }

        fun batchPin()
        {
            val list = selectionManager.sections[0].toArrayList()

            activity.alert().apply {
                setTitle("Pin/unpin notes")
                setMessage("All the selected notes will be pinned/unpinned on top.")
                setPositiveButton("OK", BatchPinListener(this@Helper, list)).show()
            }
        }

        fun batchTrash()
        {
            val list = selectionManager.sections[0].toArrayList()

            activity.alert().apply {
                setTitle("Move notes to trash")
                setMessage("All the selected notes will be moved to trash.")
                setPositiveButton("OK", BatchTrashListener(this@Helper, list)).show()
            }
        }

        fun batchRestore()
        {
            val list = selectionManager.sections[0].toArrayList()

            activity.alert().apply {
                setTitle("Restore notes from trash")
                setMessage("All the selected notes will be restored from trash.")
                setPositiveButton("OK", BatchRestoreListener(this@Helper, list)).show()
            }
        }

        fun batchTransfer()
        {
            // selectedGroupIdx 0 means notes are selected. Any other value means groups are
            // selected, and their notes are moved instead.
            if (selectionManager.selectedGroupIdx == 0)
            {
                val list = selectionManager.sections[0].toArrayList()
                // The group of the first selected note becomes the preselected target. A note with
                // no group passes null, so the dialog starts on position 0.
                transferNotesToGroup(list, app.realm.getNote(selectionManager.sections[0].toArrayList().first()).group)
            }
            else
            {
                val selected = selectionManager.sections[1].toTypedArray()
                // Collects the notes of every selected group in one query, matching on the note's
                // group id.
                val notes = app.realm.where(Note::class.java).`in`("group.id", selected).findAll()

                if (notes.isEmpty())
                {
                    feedback(activity, "The selected groups are empty")
                    return
                }

                val ids = notes.map { it.id }.toArrayList()
                // A target group is preselected only when one group is selected. With several
                // groups, selectedPos starts at 0.
                val group = if (selected.size == 1) notes.first()!!.group else null

                transferNotesToGroup(ids, group)
            }
        }

        fun transferNotesToGroup(ids: ArrayList<Long>, group: Group?)
        {
            // getGroups returns pairs; first is compared with group ids and second is shown as the
            // list label.
            val groups = app.realm.getGroups()
            // Index of the chosen group, updated by the single choice list
            var selectedPos = if (group != null)
                        // indexOfFirst gives -1 when the group is not in the list. AlertDialog
                        // treats a checked item of -1 as nothing checked.
                        groups.indexOfFirst { it.first == group.id }
                    else
                        0

            activity.alert().apply {
                setTitle("Transfer to group")
                setSingleChoiceItems(groups.map { it.second }.toTypedArray(), selectedPos,
                                     DialogInterface.OnClickListener { _, which -> selectedPos = which })
                // The transfer handler is built inside the click lambda so that it reads selectedPos
                // when Transfer is pressed. Passing it directly would fix selectedPos at its initial
                // value and ignore the user's choice.
                setPositiveButton("Transfer",
                                  DialogInterface.OnClickListener { dialog, which ->
                                      TransferNotesToGroupListener(this@Helper, ids, selectedPos, groups).onClick(dialog, which)
                                  })
                    .show()
            }
        }

        // Merges the current selection into one new group, after requiring at least two selected
        // items.
        fun combineNotesOrGroupsAsSingleGroup()
        {
            val list = selectionManager.selectedGroup.toArrayList()

            if (checkAtLeastTwo(list))
            {
                activity.alert(true, if (list.size == 1) app.realm.getGroup(list[0]).name else "", "Group name ..").apply {
                    setTitle("Combine as a group")
                    setMessage("This will combine the selected notes and groups into one group. Multiple groups selected will also be combined into the new groupDef.")
                    // The listener merges the selected groups (index 1); it reads the selected notes
                    // from the selection itself.
                    setPositiveButton("Group", CombineNotesOrGroupsAsSingleGroupListener(this@Helper, this, selectionManager.sections[1].toArrayList())).show()
                }
            }
        }

        // Shows a warning and returns false for fewer than two ids. For example, a list of size 1
        // returns false, and the caller opens no dialog.
        fun checkAtLeastTwo(ids: ArrayList<Long>): Boolean
        {
            val ok = ids.size >= 2

            if (!ok) warn(activity, "Please select at least two notes/groups")
            return ok
        }

        // preselected is handed to the colour picker as its starting colour; when it is null, no
        // starting colour is passed.
        fun batchGroupColor(ids: List<Long>, preselected: Int? = null)
        {
            showColorPicker(activity, preselected, BatchGroupColorListener(this@Helper, ids))
        }

        fun batchNoteColor(ids: List<Long>, preselected: Int? = null)
        {
            showColorPicker(activity, preselected, BatchNoteColorListener(this@Helper, ids))
        }

        // Only the given group ids go to the listener, and the dialog text states that the notes
        // inside them remain.
        fun batchDeleteGroup(ids: List<Long>)
        {
            activity.alert().apply {
                setTitle("Delete Groups")
                setMessage("This will delete only the group but not the notes.")
                setPositiveButton("Delete", BatchDeleteGroupListener(this@Helper, ids)).show()
            }
        }
    }

    var showHiddenGroups = false

    /**
     * The start of today is captured once at construction. Every week boundary in the queries is
     * computed from it, so the sections stay tied to the day the adapter was built.
     */
    val today: DateTime = DateTime().withTimeAtStartOfDay()

    /**
     * This is the index of "Groups" in headers, and it is removed when the adapter shows a single
     * group.
     */
    val groupsSection = 7

    /**
     * Holds the subscription to the back-press stream made in init.
     */
    val disposables = CompositeDisposable()

    val u = Helper()

    /**
     * Two selection sections are used: 0 for note ids and 1 for group ids. The two messages are
     * shown when a selection would mix notes with groups.
     */
    val selectionManager = SelectionManager<Long>(2, activity.findViewById<AppCompatImageButton>(R.id.overflow), activity,
                                                  "Can't add a note to selection while groups are already selected.",
                                                  "Can't add a group to selection while notes are already selected.")

    /**
     * Every branch of the menuPos switch in init assigns this before any section is added.
     */
    lateinit var headers: ArrayList<String>

    init
    {
        // A back press already handled elsewhere is ignored. Otherwise, while in select mode, the
        // press leaves select mode and is marked as consumed, so it does not also navigate back.
        disposables.add(onBackObservable.doOnNext {
            if (onBackConsumed) return@doOnNext

            if (selectionManager.isSelectMode)
            {
                u.exitSelectMode()
                onBackConsumed = true
            }
        }.subscribe())

        when (menuPos)
        {
            // Menu position 3 lists done notes that are not trashed, newest dateDone first.
            // Position 4 lists all trashed notes, done or not, newest dateTrashed first.
            3, 4 ->
            {
                headers = arrayListOf("")

                addSections(app.realm
                                .where(Note::class.java)
                                .equalTo("isTrashed", menuPos == 4)
                                .run { if (menuPos == 3) equalTo("isDone", true) else this }
                                .sort(if (menuPos == 3) "dateDone" else "dateTrashed", Sort.DESCENDING)
                                .findAll())
            }

            else -> // Main screen
            {
                // The header order must match the order of the queries passed to addSections,
                // because onViewAttached picks its animations by these section indices.
                headers = arrayListOf("Pinned", "Due this week", "Due next week",
                                      "Notes", "Checklists", "Due beyond next week",
                                      "Past due", "Groups")

                if (group == null)
                {
                    // Joda numbers Monday as 1 and Sunday as 7, so SUNDAY - dayOfWeek + 1 is the
                    // number of days to next Monday. On a Wednesday (3), that is 7 - 3 + 1 = 5
                    // days for the end of this week, and 14 - 3 + 1 = 12 days for the end of next
                    // week. Every query except Pinned requires isPinned false, so a pinned note
                    // appears only in Pinned. Notes and Checklists hold only notes without a due
                    // date.
                    addSections(
                            // Pinned
                            app.realm.where(Note::class.java).equalTo("isDone", false).equalTo("isTrashed", false).isNull("group").equalTo("isPinned", true).sort("dueDate", ASC).findAll(),
                            // Due this week
                            app.realm.where(Note::class.java).equalTo("isDone", false).equalTo("isTrashed", false).isNull("group").equalTo("isPinned", false).betweenExclusive("dueDate", today, today.plusDays(DateTimeConstants.SUNDAY - today.dayOfWeek + 1)).sort("dueDate").findAll(),
                            // Due next week
                            app.realm.where(Note::class.java).equalTo("isDone", false).equalTo("isTrashed", false).isNull("group").equalTo("isPinned", false).betweenExclusive("dueDate", today.plusDays(DateTimeConstants.SUNDAY - today.dayOfWeek + 1), today.plusDays(DateTimeConstants.SUNDAY * 2 - today.dayOfWeek + 1)).sort("dueDate").findAll(),
                            // Notes
                            app.realm.where(Note::class.java).equalTo("isDone", false).equalTo("isTrashed", false).isNull("group").equalTo("isPinned", false).equalTo("isChecklist", false).isNull("dueDate").sort("dateCreated").findAll(),
                            // Checklists
                            app.realm.where(Note::class.java).equalTo("isDone", false).equalTo("isTrashed", false).isNull("group").equalTo("isPinned", false).equalTo("isChecklist", true).isNull("dueDate").sort("dateCreated").findAll(),
                            // Due beyond next week
                            app.realm.where(Note::class.java).equalTo("isDone", false).equalTo("isTrashed", false).isNull("group").equalTo("isPinned", false).greaterThanOrEqualTo("dueDate", today.plusDays(DateTimeConstants.SUNDAY * 2 - today.dayOfWeek + 1).toDate()).sort("dueDate").findAll(),
                            // Past due
                            app.realm.where(Note::class.java).equalTo("isDone", false).equalTo("isTrashed", false).isNull("group").equalTo("isPinned", false).lessThan("dueDate", today.toDate()).sort("dueDate").findAll(),
                            // Groups
                            u.getGroups(false))
                }
                else
                {
                    // No groups section inside a group
                    with(headers)
                    {
                        // Removing the Groups header leaves seven headers for the seven queries
                        // below.
                        removeAt(groupsSection)
                    }

                    // These are the same seven queries as the top level, except that each one
                    // matches this group's id instead of requiring no group.
                    addSections(
                            // Pinned
                            app.realm.where(Note::class.java).equalTo("isDone", false).equalTo("isTrashed", false).equalTo("group.id", group!!.id).equalTo("isPinned", true).sort("dueDate").findAll(),
                            // Due this week
                            app.realm.where(Note::class.java).equalTo("isDone", false).equalTo("isTrashed", false).equalTo("group.id", group!!.id).equalTo("isPinned", false).betweenExclusive("dueDate", today, today.plusDays(DateTimeConstants.SUNDAY - today.dayOfWeek + 1)).sort("dueDate").findAll(),
                            // Due next week
                            app.realm.where(Note::class.java).equalTo("isDone", false).equalTo("isTrashed", false).equalTo("group.id", group!!.id).equalTo("isPinned", false).betweenExclusive("dueDate", today.plusDays(DateTimeConstants.SUNDAY - today.dayOfWeek + 1), today.plusDays(DateTimeConstants.SUNDAY * 2 - today.dayOfWeek + 1)).sort("dueDate").findAll(),
                            // Notes
                            app.realm.where(Note::class.java).equalTo("isDone", false).equalTo("isTrashed", false).equalTo("group.id", group!!.id).equalTo("isChecklist", false).equalTo("isPinned", false).isNull("dueDate").sort("dateCreated").findAll(),
                            // Checklists
                            app.realm.where(Note::class.java).equalTo("isDone", false).equalTo("isTrashed", false).equalTo("group.id", group!!.id).equalTo("isChecklist", true).equalTo("isPinned", false).isNull("dueDate").sort("dateCreated").findAll(),
                            // Due beyond next week
                            app.realm.where(Note::class.java).equalTo("isDone", false).equalTo("isTrashed", false).equalTo("group.id", group!!.id).equalTo("isPinned", false).greaterThanOrEqualTo("dueDate", today.plusDays(DateTimeConstants.SUNDAY * 2 - today.dayOfWeek + 1).toDate()).sort("dueDate", ASC).findAll(),
                            // Past due
                            app.realm.where(Note::class.java).equalTo("isDone", false).equalTo("isTrashed", false).equalTo("group.id", group!!.id).equalTo("isPinned", false).lessThan("dueDate", today.toDate()).sort("dueDate", ASC).findAll())
                }
            }
        }

        // Keeps header and footer rows correct when rows enter or leave a section. When an
        // inserted row takes the header place and others exist, the row pushed to position + 1 is
        // rebound with headerPayload. When a new footer row is added, the old last row at position
        // - 1 is refreshed.
        addSectionedRealmChangeListener({ position, section, localSection, hasInserted ->

            if (hasInserted)
            {
                notifyItemInserted(position)

                if (isHeader(localSection) && getNumberOfRowsInGroup(section) > 1)
                {
                    notifyItemChanged(position + 1, headerPayload)
                }

                if (isFooter(section, localSection) && getNumberOfRowsInGroup(section) > 1 && position > 0)
                {
                    // Previous item may need its footer state updated
                    notifyItemChanged(position - 1, footerPayload)
                }

                // Item after rows becomes footer
                if (localSection == getNumberOfRowsInGroup(section) - 2)
                {
                    notifyItemChanged(position + 1, footerPayload)
                }
            }
            else
            {
                // After a removal, the row that moved into position may now be the section's first
                // or last row, so it is rebound with the matching payload.
                notifyItemRemoved(position)

                // This applies only while the section still has rows, so removing the last
                // remaining row sends no header update.
                if (isHeader(localSection) && getNumberOfRowsInGroup(section) > 0)
                {
                    notifyItemChanged(position, headerPayload)
                }

                if (isFooter(section, localSection) && getNumberOfRowsInGroup(section) > 0 && position > 0)
                {
                    notifyItemChanged(position - 1, footerPayload)
                }

                if (localSection == getNumberOfRowsInGroup(section) - 1)
                {
                    notifyItemChanged(position, footerPayload)
                }
            }
        })
    }

    /**
     * Two vertical columns; card heights can differ, so the rows are staggered.
     */
    override fun createLayoutManager() = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)

    override fun onViewAttached(h: MyHolder, pos: Int, payloads: MutableList<Any>)
    {
        val itemView = h.itemView
        // Splits the adapter position into a section index and a row index within that section.
        val (section, localSection) = getGroupAndPosRel(pos)

        // Section indices follow the order of the headers
        val action: () -> Boolean = {

            if (section == 0 && localSection == 0)
            {
                with(itemView) {
                    // The interpolator returns 0 for the first quarter, then 1 at x = 0.25, 0.5 at
                    // x = 0.625 and 0 at x = 1. The scale therefore stays put for the first 750
                    // ms, drops to the 0 target, and eases back to its start value.
                    pin.animate().alpha(1f).scaleX(0f).scaleY(0f).setDuration(3000).setInterpolator { x ->

                        when
                        {
                            x <= 0.25 -> 0f
                            else -> 1 - 4 / 3f * (x - 0.25f)
                        }
                    }.start()
                }
                true
            }
            else if (section == 1 && localSection == 0 || section == 2 && localSection == 0)
            {
                with(itemView) {
                    // This uses the same shape with a one-third delay: 0 until x = 0.333, then 1 -
                    // 1.5 × (x - 0.333), which falls from 1 to about 0 by x = 1.
                    dueDateToday.animate().alpha(1f).scaleX(0f).scaleY(0f).setDuration(3000).setInterpolator { x ->

                        when
                        {
                            x < 0.333 -> 0f
                            else -> 1 - 3 / 2f * (x - 0.333f)
                        }
                    }.start()

                    // This mirrors dueDateToday: 0 until x = 0.333, then rising linearly to about
                    // 1, so this icon moves toward full scale while the other returns.
                    dueDateFuture.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(3000).setInterpolator { x ->

                        when
                        {
                            x < 0.333 -> 0f
                            else -> 3 / 2f * (x - 0.333f)
                        }
                    }.start()
                }
                true
            }
            else if (section == 1 && localSection > 0 || section == 2 && localSection > 0 || section == 5 || section == 6)
            {
                with(itemView) {
                    // Show
                    dueDateFuture.animate().alpha(1f).scaleX(0.5f).scaleY(0.5f).setDuration(3000).setInterpolator { x ->

                        when
                        {
                            x <= 0.25 -> 0f
                            else -> 1 - 4 / 3f * (x - 0.25f)
                        }
                    }.start()

                    // Hide
                    dueDateToday.animate().alpha(0f).scaleX(0.5f).scaleY(0.5f).setDuration(500).setInterpolator {

                        // Over 500 ms the curve starts at 1.333 (x = 0), passes 1 at x = 0.25 and
                        // 0.333 at x = 0.75, then drops to 0. The first stretch overshoots past
                        // the alpha and scale targets.
                        when
                        {
                            it > 0.75 -> 0f
                            else -> 1 - 4 / 3f * (it - 0.25f)
                        }
                    }.start()
                }
                true
            }
            else
            {
                // No animation is started for other sections, including Notes, Checklists and
                // Groups.
                false
            }
        }

        // action runs on every attach. The payload check only decides whether it is called a
        // second time, which happens only when the first call returned false and so started
        // nothing.
        if ((payloads.contains(headerPayload) || payloads.contains(footerPayload)) && action())
            Unit
        else
            action()
    }

    override fun onBind(h: MyHolder, pos: Int, payloads: MutableList<Any>)
    {
        val itemView = h.itemView
        val (section, localSection) = getGroupAndPosRel(pos)
        // The item is a Note or a Group; any other type throws below.
        val item = getItem<MyRealmObject>(section, localSection)

        // Shows the section's title on the first row of each section
        HeaderUpdater(itemView, localSection, section, this, pos, payloads).invoke()

        // A deselect-all rebind only clears the selected state. Content, colour and listeners stay
        // as they were bound before.
        if (deselectAllPayload in payloads)
        {
            with(itemView) {
                card.isSelected = false
            }
        }
        else
        {
            // Visibility is reset on each full bind, because a recycled card may have been hidden.
            itemView.card.visibility = View.VISIBLE

            when (item)
            {
                is Note -> {

                    val summary = item.summary

                    with(itemView) {
                        // Ungrouped notes have a null group colour, which is not equal to WHITE,
                        // so they are tinted too. Only notes in a white group skip the tint.
                        if (item.group?.color != Color.WHITE)
                        {
                            menu.setFilter(if (Build.VERSION.SDK_INT >= 23)
                                               app.getColor(R.color.colorIconDark)
                                           else
                                               app.resources.getColor(R.color.colorIconDark))
                        }

                        // The click listeners receive the position, payloads and holder captured
                        // at bind time.
                        menu.setOnClick(NoteItemMenuClickListener(itemView, item, this@NoteAdapter, pos, payloads, h), true)
                        content.text = summary
                        u.setCardColor(h, item)

                        // The selected state is restored from selectionManager on every full bind,
                        // so a recycled card does not keep another item's selection.
                        card.isSelected = selectionManager.isSelected(0, item.id)

                        card.setOnClickListener(NoteItemClickListener(item, this@NoteAdapter, pos, payloads, h))
                        card.setOnLongClickListener(NoteItemLongClickListener(item, this@NoteAdapter, pos, payloads, h))
                    }
                }

                is Group -> {

                    // The count excludes trashed and done notes. The !! requires the group's notes
                    // list to be present.
                    val notes = item.notes!!.filter { !it.isTrashed && !it.isDone }

                    with(itemView) {
                        content.text = "${item.title}\n${notes.size.pluralize("note")}"
                        u.setCardColor(h, item)

                        card.isSelected = selectionManager.isSelected(1, item.id)

                        card.setOnClickListener(GroupDialogClickListener(item, this@NoteAdapter, pos, payloads, h))
                        // The long click is consumed after the feedback message, so it starts no
                        // selection for groups.
                        card.setOnLongClickListener {
                            feedback(activity, "Group selection will be supported soon")
                            true
                        }

                        menu.setOnClick(MenuClickListener(itemView, item, item.id, this@NoteAdapter, pos, payloads, h), true)
                    }
                }

                else -> throw IllegalStateException("")
            }
        }
    }

    /**
     * Every item, note or group, uses the same card layout.
     */
    override fun getLayoutId(): Int = R.layout.note_adapter_card
}
