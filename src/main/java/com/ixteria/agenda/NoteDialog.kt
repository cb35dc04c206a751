/*
 * Lets the user edit one note in a bottom sheet, either an existing Note or a new one that is
 * created in Realm with a single empty Content. initView copies the note's pin, due date, due time
 * and group into local fields before the title bar reads them for its icon tints and pickers. It
 * also wires a bottom toolbar for list and text formatting and, 50 ms after the view is ready,
 * builds the content list with drag-to-reorder. Nearly every content edit goes through the
 * adapter's `u` object with null-safe calls, so taps before the list exists change nothing.
 * onDestroyView asks `u` to save the note and then clears subscriptions.
 */
package com.ixteria.agenda

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.os.Build
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.AppCompatImageButton
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import io.reactivex.disposables.CompositeDisposable
import org.joda.time.DateTime

class NoteDialog : MyBottomSheetFragment() {

    companion object {

        /**
         * With no note, a Note keyed by milliTime() is created with matching created and modified
         * dates, an optional due date and group, and showKeyboard set to true. With an existing
         * note, group and dateToPick are ignored and the note is stored as given.
         */
        fun inst(note: Note? = null, group: Group? = null, dateToPick: DateTime? = null): NoteDialog =
                NoteDialog().apply {
                    if (note == null) {
                        showKeyboard = true
                        executeRealm {
                            val n = it.createObject(Note::class.java, milliTime()).apply {
                                dateCreated = now().toDate()
                                dateModified = dateCreated
                                dueDate = dateToPick?.toDate()
                                this.group = group
                            }

                            // A new note starts with exactly one Content in its contents list,
                            // keyed by milliTime() as well.
                            n.contents.add(it.createObject(Content::class.java, milliTime()))

                            // The lateinit note is assigned inside the executeRealm block, so the
                            // field is set only once that block has run.
                            this.note = n
                        }
                    } else
                        this.note = note
                }
    }

    /**
     * Set only through inst(); a NoteDialog built with its plain constructor throws
     * UninitializedPropertyAccessException when initNoteVariables reads note.
     */
    lateinit var note: Note

    /**
     * Throws a NullPointerException if the fragment is not attached to an activity.
     */
    val act: FragmentActivity get() = activity!!

    // variables
    var isPinned = false
    /**
     * Null means no group; the group picker turns a chosen id of -1 into null.
     */
    var groupId: Long? = null
    /**
     * Pairs of (group id, group name) in picker order; filled from Realm in initView only while
     * the list is empty.
     */
    var groups = arrayListOf<Pair<Long, String>>()

    //view / adapter variables
    val disposables = CompositeDisposable()
    /**
     * Working copies of the note's due date and time; a dueTime of 0.0 counts as no time, which
     * the time icon tint relies on.
     */
    var dueDate: DateTime? = null
    var dueTime = 0.0
    /**
     * Makes onLoad run its body at most once per instance.
     */
    var isLoaded = false
    var showKeyboard = false
    var noteDialogAdapter: NoteDialogAdapter? = null
    var touchHelper: ItemTouchHelper? = null

    override fun getLayoutId(): Int = R.layout.note_dialog

    override fun showKeyboardInitial(): Boolean = showKeyboard

    override fun initView(v: View) {

        // Whenever keyboardObservable emits zero or less, focus moves to the R.id.focus view; the
        // subscription is kept in disposables and cleared in onDestroyView.
        disposables.add(keyboardObservable.onMain().subscribe {
            if (it <= 0) v.findViewById<View>(R.id.focus).focus()
        })

        if (groups.isEmpty()) groups = app.realm.getGroups()

        // Must run before initTitleBar, whose icon tints read dueDate, groupId and dueTime.
        initNoteVariables()

        initTitleBar()

        initBottomBar()

        onLoad()
    }

    /**
     * isLoaded is set before the view check, so a null view is reported once and the list is never
     * built; noteDialogAdapter then stays null and onDestroyView saves nothing.
     */
    fun onLoad() {
        if (isLoaded) return
        isLoaded = true

        if (view == null) {
            NullPointerException("Note dialog view is null").processCaughtError()
            return
        } else
            view!!.postDelayed({ initContentList() }, 50)
    }

    private fun initContentList() {
        val v = view!!

        // The adapter is stored in noteDialogAdapter and given the focus view before the
        // RecyclerView receives it.
        val adapter = NoteDialogAdapter(this)
                .apply { noteDialogAdapter = this }
                .apply { focus = v.findViewById(R.id.focus) }

        // Shares a view pool held by the activity; the cast throws if the host is not a
        // MainActivity.
        v.findViewById<RecyclerView>(R.id.contents)
                .apply { setRecycledViewPool((activity as MainActivity).noteDialogViewPool) }
                .setMyAdapter(adapter, 5)

        (object : ItemTouchHelper.Callback() {
            // Only vertical drags are allowed, with no swipe directions.
            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
                    makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)

            override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                val fromPosition = source.layoutPosition
                val toPosition = target.layoutPosition

                // A move is done as adjacent swaps: from 1 to 3 swaps (1,2) then (2,3); from 3 to
                // 1 swaps (3,2) then (2,1). When from equals to, nothing is swapped, but
                // notifyItemMoved is still called.
                if (fromPosition < toPosition)
                    for (i in fromPosition until toPosition)
                        adapter.u.swapItems(i, i + 1)
                else if (fromPosition >= (toPosition + 1))
                    for (i in fromPosition downTo (toPosition + 1))
                        adapter.u.swapItems(i, i - 1)

                adapter.notifyItemMoved(fromPosition, toPosition)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

            // With long-press drag off, a drag starts only when code holding touchHelper starts it
            // explicitly.
            override fun isLongPressDragEnabled(): Boolean = false

            override fun isItemViewSwipeEnabled(): Boolean = false

        }).let {
            ItemTouchHelper(it).apply {
                attachToRecyclerView(v.findViewById(R.id.contents))
            }
        }.apply { touchHelper = this }
    }

    /**
     * Storage permission only reaches the adapter when it is granted and the adapter exists.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result of request READ_STORAGE_RC is checked.
        if (requestCode == READ_STORAGE_RC && grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED)
            noteDialogAdapter?.u?.onStoragePermissionGranted()
    }

    private fun initNoteVariables() {
        view!!

        isPinned = note.isPinned
        // When the note has no due date, dueDate keeps whatever value it already had.
        note.dueDate?.let { dueDate = DateTime(it) }
        dueTime = note.dueTime
        groupId = note.group?.id
    }

    private fun initBottomBar() {
        val v = view!!

        v.findViewById<AppCompatImageButton>(R.id.check).setOnClickBorderless {
            logEvent("Toolbar button", "Todo")
            noteDialogAdapter?.u?.insertOrChangeItem(1)
        }

        v.findViewById<AppCompatImageButton>(R.id.bullet).setOnClickBorderless {
            // If the bullet limit check returns true, the tap is dropped before logging or
            // editing; the number button below works the same way.
            if (activity!!.exceedsBulletLimit(note)) return@setOnClickBorderless
            logEvent("Toolbar button", "Bullet")
            noteDialogAdapter?.u?.insertOrChangeItem(2)
        }

        v.findViewById<AppCompatImageButton>(R.id.number).setOnClickBorderless {
            if (activity!!.exceedsNumberLimit(note)) return@setOnClickBorderless
            logEvent("Toolbar button", "Number")
            noteDialogAdapter?.u?.insertOrChangeItem(3)
        }

        v.findViewById<AppCompatImageButton>(R.id.indent).setOnClickBorderless {
            logEvent("Toolbar button", "Indent+")
            noteDialogAdapter?.u?.changeIndent(true)
        }

        v.findViewById<AppCompatImageButton>(R.id.outdent).setOnClickBorderless {
            logEvent("Toolbar button", "Indent-")
            noteDialogAdapter?.u?.changeIndent(false)
        }

        v.findViewById<AppCompatImageButton>(R.id.center).setOnClickBorderless {
            logEvent("Toolbar button", "Center")
            noteDialogAdapter?.u?.toggleCenterAndInitIndentView()
        }

        (GestureDetector(activity!!, object : GestureDetector.SimpleOnGestureListener() {
            // A GestureDetector is used instead of a click listener so that a single tap applies
            // the stored colour and a long press opens a picker. The tap fires only once a double
            // tap is ruled out, and the formatting-limit check can drop it.
            override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
                if (activity!!.exceedsFormattingLimit(note)) return true
                logEvent("Toolbar button", "Foreground")
                noteDialogAdapter?.u?.textColor(true)
                return true
            }

            // A null picker result falls back to red. The colour is kept in App.textColorSpan for
            // later taps and then applied through onSingleTapConfirmed, so the formatting limit is
            // still checked.
            override fun onLongPress(e: MotionEvent?) = activity!!.showColorPicker(App.textColorSpan) {
                App.textColorSpan = it
                        ?: if (Build.VERSION.SDK_INT >= 23) app.getColor(R.color.red) else app.resources.getColor(R.color.red)
                onSingleTapConfirmed(null)
            }

        })).let {
            // The listener returns the detector's result and no click listener is set, so the
            // button reacts only through the detector.
            v.findViewById<AppCompatImageButton>(R.id.textColor).setOnTouchListener { _, event ->
                it.onTouchEvent(event)
            }
        }

        (GestureDetector(activity!!, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
                if (activity!!.exceedsFormattingLimit(note)) return true
                logEvent("Toolbar button", "Background")
                noteDialogAdapter?.u?.highlight(true)
                return true
            }

            // Same pattern as the text colour button, with yellow2T as the fallback and
            // App.highlightColor as the stored colour.
            override fun onLongPress(e: MotionEvent?) = activity!!.showColorPicker(App.highlightColor) {
                App.highlightColor = it
                        ?: if (Build.VERSION.SDK_INT >= 23) app.getColor(R.color.yellow2T) else app.resources.getColor(R.color.yellow2T)
                onSingleTapConfirmed(null)
            }

        })).let {
            v.findViewById<AppCompatImageButton>(R.id.highlight).setOnTouchListener { _, event ->
                it.onTouchEvent(event)
            }
        }

        (GestureDetector(activity!!, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
                if (activity!!.exceedsFormattingLimit(note)) return true
                logEvent("Toolbar button", "Bold")
                noteDialogAdapter?.u?.bold(true)
                return true
            }

        })).let {
            // Bold, underline, italic and strikethrough react to single taps only; they have no
            // long-press action.
            v.findViewById<AppCompatImageButton>(R.id.bold).setOnTouchListener { _, event ->
                it.onTouchEvent(event)
            }
        }

        (GestureDetector(activity!!, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
                if (activity!!.exceedsFormattingLimit(note)) return true
                logEvent("Toolbar button", "Underline")
                noteDialogAdapter?.u?.underline(true)
                return true
            }

        })).let {
            v.findViewById<AppCompatImageButton>(R.id.underline).setOnTouchListener { _, event ->
                it.onTouchEvent(event)
            }
        }

        (GestureDetector(activity!!, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
                if (activity!!.exceedsFormattingLimit(note)) return true
                logEvent("Toolbar button", "Italic")
                noteDialogAdapter?.u?.italic(true)
                return true
            }

        })).let {
            v.findViewById<AppCompatImageButton>(R.id.italic).setOnTouchListener { _, event ->
                it.onTouchEvent(event)
            }
        }

        (GestureDetector(activity!!, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
                if (activity!!.exceedsFormattingLimit(note)) return true
                logEvent("Toolbar button", "Strikethrough")
                noteDialogAdapter?.u?.strikethrough(true)
                return true
            }

        })).let {
            v.findViewById<AppCompatImageButton>(R.id.strikethrough).setOnTouchListener { _, event ->
                it.onTouchEvent(event)
            }
        }
    }

    fun initTitleBar() {
        val v = view!!

        v.findViewById<AppCompatImageButton>(R.id.close).setOnClickBorderless {
            dismiss()
        }

        // Enabled icons take the accent colour and others the toolbar icon colour, read through
        // the API 23 getColor when available.
        val tint: (icon: ImageView, enabled: Boolean) -> Unit = { icon: ImageView, enabled: Boolean ->
            icon.setColorFilter(if (enabled) if (Build.VERSION.SDK_INT >= 23) app.getColor(R.color.colorAccent) else app.resources.getColor(R.color.colorAccent) else if (Build.VERSION.SDK_INT >= 23) app.getColor(R.color.colorIconToolbar) else app.resources.getColor(R.color.colorIconToolbar), PorterDuff.Mode.SRC_ATOP)
        }

        tint(v.findViewById(R.id.date), dueDate != null)
        tint(v.findViewById(R.id.group), groupId != null)
        tint(v.findViewById(R.id.time), dueTime != 0.0)

        // The picker opens on the current due date, or on today at midnight if there is none. A
        // picked date is cut to midnight, and a null result clears dueDate and removes the tint.
        v.findViewById<AppCompatImageButton>(R.id.date).setOnClick({
            activity!!.showDatePicker(dueDate
                    ?: now().withTimeAtStartOfDay(), {
                logEvent("Toolbar button", "Due date")
                dueDate = it?.withTimeAtStartOfDay()
                tint(v.findViewById(R.id.date), it != null)
            }, true)
        }, true)

        v.findViewById<AppCompatImageButton>(R.id.time).setOnClick({
            // A due time can only be picked once a due date exists.
            if (dueDate == null)
                feedback(activity!!, "You need to set the due date first before setting the due time.")
            else
                activity!!.showTimePicker(dueTime) {
                    logEvent("Toolbar button", "Time")
                    dueTime = it
                    tint(v.findViewById(R.id.time), dueTime != 0.0)
                }
        }, true)

        v.findViewById<AppCompatImageButton>(R.id.group).setOnClick({
            // -1 when the note's group is not in the list
            var sel = if (groupId == null) 0 else groups.indexOfFirst { it.first == groupId }

            // The item-click callback rewrites sel, and OK reads its latest value; cancelling
            // leaves groupId unchanged.
            activity!!.alert()
                    .setTitle("Choose Group")
                    .setSingleChoiceItems(groups.map { it.second }.toTypedArray(), sel, MyDialogItemClickCallback { s -> sel = s })
                    .setPositiveButton("OK", MyDialogCallback {
                        // Nothing chosen (-1) leaves the group as it is.
                        if (sel < 0) return@MyDialogCallback
                        logEvent("Toolbar button", "Group")
                        tint(v.findViewById(R.id.group), sel > 0)
                        groupId = groups[sel].first
                        if (groupId == -1L) groupId = null
                    })
                    .show()
        }, true)

        // The int array holds the pin id or the unpin id, chosen by isPinned, and is passed to
        // showMenu.
        v.findViewById<AppCompatImageButton>(R.id.overflow).setOnClickBorderless {
            showMenu(v.findViewById(R.id.overflow), R.menu.note_dialog_menu, {
                logEvent("Planner item menu", it.title)
                when (it.itemId) {
                    R.id.checkbox -> noteDialogAdapter?.u?.promptAddCheckboxes()

                    R.id.pin -> {
                        // When the pin limit check returns true, the menu action ends before
                        // isPinned changes.
                        if (activity!!.exceedsPinLimit()) return@showMenu
                        isPinned = true
                        feedback(activity!!, "Note is pinned")
                    }

                    R.id.unpin -> {
                        isPinned = false
                        feedback(activity!!, "Note is unpinned")
                    }

                    R.id.uncheck -> noteDialogAdapter?.u?.promptUncheckAll()

                    R.id.rearrange -> noteDialogAdapter?.u?.promptRearrange()

                    R.id.info -> activity!!.showNoteInfo(note)

                    R.id.resetPriority -> noteDialogAdapter?.u?.promptResetPriority()
                }
            }, intArrayOf(iff(isPinned, R.id.pin, R.id.unpin)), null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A multi-select gallery result carries its URIs in clipData, and each one is added in
        // order; a single pick uses data.data.
        if (requestCode == IMAGE_GALLERY_RC && resultCode == Activity.RESULT_OK && data != null) {
            if (data.clipData != null)
                for (i in 0 until data.clipData.itemCount)
                    noteDialogAdapter?.u?.addAttachment(data.clipData.getItemAt(i).uri)
            else
                noteDialogAdapter?.u?.addAttachment(data.data)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The note is saved through the adapter only if the content list was built; clear() rather
        // than dispose() leaves the CompositeDisposable usable if the view is created again.
        noteDialogAdapter?.u?.saveNote()
        disposables.clear()
    }

}
