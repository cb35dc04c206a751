/*
 * Shows a two-column staggered grid of day cards, one per date, from startDate to the end of its
 * week and then three more full weeks, grouped into one section per week. The second init block
 * builds each PlannerItem with its date, optional DateItem and live Realm result sets, and onBind
 * turns one into a card. onBind does a full bind or a partial one driven by payloads:
 * deselectAllPayload only clears selection, and dateItemPayload only refreshes color and day-off
 * state. Menu and batch actions write DateItems to Realm and then call bindDateItem, which
 * attaches the new object to its section and triggers a dateItemPayload rebind. Today's card
 * updates its remaining-time text once a minute from a TimerTask kept in the view tag and
 * cancelled on recycle.
 */
package com.ixteria.agenda

import android.os.Build
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.MotionEvent
import android.view.View
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposables
import io.reactivex.functions.Consumer
import io.realm.RealmResults

import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.planner_adapter.view.*

import org.joda.time.DateTime

class PlannerAdapter(
        activity: FragmentActivity,
        var startDate: DateTime
) : MySectionedAdapter<PlannerAdapter.PlannerItem>(activity) {

    /**
     * Marker object used only by identity; payloads.contains matches this exact instance and no
     * other value.
     */
    val dateItemPayload = Any()

    /**
     * One day cell: date and the three result sets are always set in the second init block, while
     * dateItem stays null until a DateItem exists for that date.
     */
    class PlannerItem {
        lateinit var date: DateTime
        var dateItem: DateItem? = null
        lateinit var schedules: RealmResults<Schedule>
        lateinit var tasks: RealmResults<Task>
        lateinit var notes: RealmResults<Note>
    }

    override fun getLayoutId() = R.layout.planner_adapter

    /**
     * Two columns; header cards take both columns through setFullSpan in onBind.
     */
    override fun createLayoutManager() = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)

    /**
     * The batch actions read the selected dates from sections[0].
     */
    val selectionManager = SelectionManager<DateTime>(1, activity.findViewById(R.id.overflow))

    val disposables: CompositeDisposable

    /**
     * Start of the current day at construction, fixed for the adapter's life; DateTime equality
     * checks millis and chronology, so a card counts as today only when its date is exactly this
     * instant.
     */
    val today = now().withTimeAtStartOfDay()!!

    /**
     * A single Timer thread runs every card's TimerTask; the first init block cancels it through
     * disposables.
     */
    val timer = Timer()

    /**
     * Stops a recycled card that showed today from updating views that now belong to another date.
     */
    override fun onViewRecycled(h: MyHolder) {
        super.onViewRecycled(h)
        val timerTask = h.itemView.getTag(R.string.timerTask) as? TimerTask
        timerTask?.cancel()
    }

    /**
     * Finds the section whose date equals dateItem.date, using its flat index as the adapter
     * position. A date outside the grid gives -1, and the lookup throws.
     */
    fun bindDateItem(dateItem: DateItem) {
        val allSections = sections.flatten()
        val sectionIndex = allSections.indexOfFirst { it.date.toDate()!! == dateItem.date }
        val section = allSections[sectionIndex]
        // Rebinds only when a different DateItem is attached; field changes on the same object
        // arrive through the object listener set in onBind.
        if (section.dateItem?.id != dateItem.id) {
            section.dateItem = dateItem
            notifyItemChanged(sectionIndex, dateItemPayload)
        }
    }

    /**
     * The new DateItem's primary key is the current millisecond time, and init runs in the same
     * write block. The subscriber gets back only the id and reads the object again from app.realm
     * before binding it. On error it logs the error and shows a short message.
     */
    fun createThenBindDateItem(date: DateTime, init: (item: DateItem) -> Unit) {
        executeRealmObservable {
            val dateItem = it.createObject(DateItem::class.java, milliTime())
            with(dateItem) {
                this.date = date.toDate()!!
                init(this)
            }
            dateItem.id
        }.subscribe(Consumer<Long> {
            val item = app.realm.where(DateItem::class.java).equalTo("id", it).findFirst()!!
            bindDateItem(item)
        }, Consumer<Throwable> {
            processCaughtError(it)
            feedback(activity, "Something went wrong ..")
        })
    }

    /**
     * For each date, reuses the existing DateItem or creates one, applies init to both kinds, and
     * collects the ids to bind afterwards. New keys count up from one starting time, so three new
     * dates at time 1000 get ids 1000, 1001 and 1002.
     */
    fun createIfNeededThenBindDateItems(dates: List<DateTime>, init: (item: DateItem) -> Unit) {
        executeRealmObservable { r ->
            var nextId = milliTime()
            val ids = arrayListOf<Long>()
            dates.forEach {
                var item = getDateItem(r, it)
                if (item == null) {
                    item = r.createObject(DateItem::class.java, nextId++) as DateItem
                    item.date = it.toDate()!!
                }
                init(item)
                ids.add(item.id)
            }

            ids
        }.subscribe(Consumer<ArrayList<Long>> { itemIds ->
            itemIds.forEach {
                val item = app.realm.where(DateItem::class.java).equalTo("id", it).findFirst()!!
                bindDateItem(item)
            }
        }, Consumer<Throwable> {
            processCaughtError(it)
            feedback(activity, "Something went wrong ..")
        })
    }

    /**
     * Copies the selected dates before the picker opens, because deselectAll in the callback
     * clears the selection. The color may be null, which clears it on every selected date.
     */
    fun batchColor() {
        val sections = selectionManager.sections[0].toArrayList()
        showColorPicker(activity, null) { color ->
            createIfNeededThenBindDateItems(sections) { dateItem ->
                dateItem.color = color
            }
            deselectAll()
        }
    }

    fun batchDayoff() {
        val sections = selectionManager.sections[0].toArrayList()
        // Only the first selected date decides the result: if it has no DateItem or is not a
        // holiday, every selected date becomes a holiday; if it is a holiday, every selected date
        // is cleared, even days that were not holidays.
        val shouldDayOff = getDateItem(app.realm, sections[0])?.isHoliday.let { it == null || !it }

        createIfNeededThenBindDateItems(sections) { dateItem ->
            dateItem.isHoliday = shouldDayOff
        }
        deselectAll()
    }

    fun deselectAll() {
        // A false result means there was nothing to deselect, so no rebind is sent.
        if (!selectionManager.deselectAll()) return
        notifyItemRangeChanged(0, itemCount, deselectAllPayload)
    }

    /**
     * Maps the flat position to a week section and a day within it. A deselect-only payload
     * touches nothing but selection state, and every other bind reaches the nested helpers.
     */
    override fun onBind(h: MyHolder, position: Int, payloads: MutableList<Any>) {
        val itemView = h.itemView

        val (groupPos, posInGroup) = getGroupAndPosRel(position)

        val section = sections[groupPos][posInGroup]
        val date = section.date

        if (payloads.contains(deselectAllPayload)) {
            with(itemView) {
                layout1.isSelected = false
            }
        }
        // A DateItem attached in the same frame as a deselect merges into one payload list.
        if (!payloads.contains(deselectAllPayload) || payloads.contains(dateItemPayload)) {
            // Keeps a selected card's highlight. Both drawables are mutated so that setting this
            // card's color does not change other views sharing the same drawable state. Layer 0
            // gets the DateItem color or the default content color, through the API 23 getColor or
            // the older resources call.
            fun rColor() {
                if (itemView.layout1.isSelected) return

                val background = itemView.layout1.background as StateListDrawable
                background.mutate()
                val ripple = background.current as? RippleDrawable ?: return
                ripple.mutate()
                val gd = ripple.getDrawable(0) as GradientDrawable
                gd.setColor(section.dateItem?.color ?: if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) app.getColor(R.color.colorContent) else app.resources.getColor(R.color.colorContent))
                itemView.layout1.background = background
            }

            fun rFree() {
                // Works in hours: 24 minus the summed durations of schedules and tasks. For
                // example, 6.5 h of schedules and 2 h of tasks leave 15.5 h. The result goes
                // negative when bookings pass 24.
                val freeHours = 24 - section.schedules.sum("duration").toDouble() - section.tasks.sum("duration").toDouble()

                itemView.available.text = freeHours.toHoursMinute() + " free"
            }

            fun rHoliday() {
                // Loads the day's schedules again after a day-off change and recomputes free time
                // from the new set before recoloring the title.
                section.schedules = getSchedulesForDate(section.date)

                rFree()

                itemView.title.setTextColor(
                        if (date.isDayOff())
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) app.getColor(R.color.red) else app.resources.getColor(R.color.red)
                        else
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) app.getColor(R.color.colorText) else app.resources.getColor(R.color.colorText)
                )
            }

            // This is registered on every bind, including payload binds, so a newly attached
            // DateItem also gets a listener. Once the card is reused for another date, it is
            // left alone.
            section.dateItem?.setObjectListener {
                // The listener is never removed, so it acts only while this holder still shows the
                // position it was bound for.
                if (h.adapterPosition != position) return@setObjectListener
                if (it.isFieldChanged("isHoliday")) {
                    rHoliday()
                }

                if (it.isFieldChanged("color")) {
                    rColor()
                }
            }

            // Partial bind: listeners, header, timer and click handlers stay as the last full bind
            // left them.
            if (payloads.contains(dateItemPayload)) {
                rColor()
                rHoliday()
            } else {
                section.schedules.setCollectionListener(true) {
                    rFree()
                }

                section.tasks.setCollectionListener(false) {
                    rFree()
                }

                rColor()

                rFree()
                fun rTimer() {
                    // Hours left until App.dayEnd, never below zero; for example, dayEnd 22 at
                    // 18:30 gives 3.5. This also runs for cards whose time view is hidden.
                    val freeTimeTillDayEnd = Math.max(App.dayEnd!! - now().hoursDouble(), 0.0)
                    itemView.time.text = freeTimeTillDayEnd.toHoursMinute() + " till day end"
                }
                if (today != date) {
                    itemView.time.visibility = View.GONE
                } else {
                    itemView.time.visibility = View.VISIBLE
                }
                rTimer()
                if (date == today) {
                    // Timer runs tasks on its own thread, so the text update is posted to the
                    // view's main-thread queue.
                    val timerTask = object : TimerTask() {
                        override fun run() {
                            itemView.available.post {
                                rTimer()
                            }
                        }
                    }

                    // Stored so that onViewRecycled can find and cancel it.
                    itemView.setTag(R.string.timerTask, timerTask)
                    // First run at the next full minute, then once per minute
                    timer.scheduleAtFixedRate(timerTask, (60 - now().secondOfMinute) * 1000L, 1000L * 60L)
                }

                // The first day of each week section is its header and spans both columns. "This
                // week" and "Next week" appear only when the grid starts today; any other header
                // shows that day's date.
                if (isHeader(posInGroup)) {
                    with(itemView.header) {
                        visibility = View.VISIBLE
                    }

                    itemView.paramsStaggered().setFullSpan(true)

                    val headerText =
                            if (startDate == today && groupPos <= 1)
                                if (groupPos == 0) {
                                    "This week"
                                } else {
                                    "Next week"
                                }
                            else
                                date.toString("MMM d, yyyy")

                    itemView.header.text = headerText
                } else {
                    with(itemView.header) {
                        visibility = View.GONE
                    }

                    itemView.paramsStaggered().setFullSpan(false)
                }

                fun getActivities(): RealmResults<Schedule> {
                    return getSchedulesForDate(date)
                }

                // The nested list gets this day's PlannerItem, this adapter and the bound
                // position.
                itemView.taskList.setLinearAdapter(
                        PlannerSubAdapter(
                                activity,
                                section,
                                this,
                                position
                        )
                )

                with(itemView.title) {
                    visibility = View.VISIBLE
                }

                with(itemView.addTask) {
                    visibility = View.VISIBLE
                }

                itemView.title.setTextColor(
                        if (date.isDayOff())
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) app.getColor(R.color.red) else app.resources.getColor(R.color.red)
                        else
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) app.getColor(R.color.colorText) else app.resources.getColor(R.color.colorText)
                )

                itemView.title.text = "${date.dayOfWeek().asShortText} (${date.dayOfMonth})"

                itemView.addTask.setAdapter(AddTaskAdapter(activity, date, atv = itemView.addTask))
                // On finger lift, starts the recycler's scroll animator with the negated sum of
                // the card top and the field top, less the top margin. The event is then passed to
                // the field's own handler, whose result is returned.
                itemView.addTask.setOnTouchListener { _: View?, event: MotionEvent ->
                    if (event.actionMasked == MotionEvent.ACTION_UP) {
                        recyclerView.scrollYAnimator(-(h.itemView.top + itemView.addTask.top - dpToPx(TOP_SCROLL_MARGIN_DP))).start()
                    }

                    itemView.addTask.onTouchEvent(event)
                }
                // In select mode a click toggles the date; otherwise it opens the per-day menu.
                itemView.layout1.setOnClickListener {
                    if (selectionManager.isSelectMode) {
                        selectionManager.toggleSelection(section.date, itemView.layout1)
                    } else {
                        showMenu(itemView.layout1, R.menu.planner_item,
                                { menuItem ->
                                    logEvent("Planner item menu", menuItem.title)
                                    // Read when the menu item is chosen. When it is null no
                                    // DateItem exists yet, so the handlers below create one
                                    // instead of updating one.
                                    val dateItemId = section.dateItem?.id

                                    when (menuItem.itemId) {
                                        R.id.color -> {
                                            // Coloring is gated: the menu action ends here when
                                            // isNotPremium returns true.
                                            if (isNotPremium(activity)) return@showMenu
                                            showColorPicker(activity, null) { color ->
                                                if (color == null) {
                                                    // Clearing the color of a date that has no DateItem
                                                    // needs no write.
                                                    if (dateItemId == null) return@showColorPicker
                                                    // Updating an existing DateItem repaints the card
                                                    // through the object listener's color check, not
                                                    // through bindDateItem.
                                                    executeRealmAsync {
                                                        val dateItem = it.where(DateItem::class.java).equalTo("id", dateItemId).findFirst()!!
                                                        dateItem.color = null

                                                    }
                                                } else {
                                                    fun bindItem(dateItem: DateItem) {
                                                        dateItem.color = color
                                                    }

                                                    if (dateItemId != null) {
                                                        executeRealmAsync {
                                                            val dateItem = it.where(DateItem::class.java).equalTo("id", dateItemId).findFirst()!!
                                                            bindItem(dateItem)
                                                        }
                                                    } else {
                                                        // A new DateItem reaches the card through
                                                        // bindDateItem and a dateItemPayload rebind.
                                                        createThenBindDateItem(date) {
                                                            bindItem(it)
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        R.id.dayoff -> {
                                            fun bindItem(dateItem: DateItem) {
                                                dateItem.isHoliday = true
                                            }

                                            if (dateItemId != null) {
                                                executeRealmAsync {
                                                    val dateItem = it.where(DateItem::class.java).equalTo("id", dateItemId).findFirst()!!
                                                    bindItem(dateItem)
                                                }
                                            } else {
                                                createThenBindDateItem(date) {
                                                    bindItem(it)
                                                }
                                            }
                                            // The message is shown at once, without waiting for
                                            // the write to finish.
                                            feedback(activity, "Date is marked as day-off")
                                        }
                                        R.id.unDayoff -> {
                                            fun bindItem(dateItem: DateItem) {
                                                dateItem.isHoliday = false
                                            }

                                            if (dateItemId != null) {
                                                executeRealmAsync {
                                                    val dateItem = it.where(DateItem::class.java).equalTo("id", dateItemId).findFirst()!!
                                                    bindItem(dateItem)
                                                }
                                            } else {
                                                createThenBindDateItem(date) {
                                                    bindItem(it)
                                                }
                                            }
                                            feedback(activity, "Date is unmarked as day-off")
                                        }
                                        R.id.action_note -> {
                                            NoteDialog.inst(dateToPick = date).showWithAnimation(activity, recyclerView)
                                        }
                                        R.id.activities -> {
                                            // Builds one "title – N hours" line per schedule, with
                                            // newlines between entries only; a null duration
                                            // counts as 0, and a day with no schedules gives an
                                            // empty message.
                                            val akt = getActivities()
                                            var message: StringBuilder = StringBuilder("")

                                            akt.forEachIndexed { i, s ->
                                                message.append("${s.title} \u2013 ${pluralize(s.duration ?: 0.0, "hour")}")
                                                if (i != akt.lastIndex) message.append("\n")
                                            }

                                            activity.alert(cancelable = false)
                                                    .setTitle("Daily Activities for ${date.toString("MMM d, yyyy")}")
                                                    .setMessage(message)
                                                    .setPositiveButton("OK", MyDialogCallback { })
                                                    .show()
                                        }
                                    }
                                },
                                // Hide whichever day-off action does not apply
                                intArrayOf(
                                        iff(section.dateItem == null || !section.dateItem!!.isHoliday,
                                                R.id.unDayoff,
                                                R.id.dayoff)
                                ),
                                null
                        )
                    }
                }
                // A long click toggles selection whatever the mode and returns true to consume the
                // event, so the click handler does not also run.
                itemView.layout1.setOnLongClickListener {
                    selectionManager.toggleSelection(section.date, itemView.layout1)
                    vibrate()
                    true
                }
            }
        }
    }

    /**
     * Kotlin runs these init blocks in declaration order, after the property initializers above,
     * so selectionManager and timer already exist here.
     */
    init {
        disposables = CompositeDisposable(fontObservable.subscribe(FontConsumer(this))!!)
        // Clearing the disposables when the adapter is dropped also stops today's card timer.
        disposables.add(Disposables.fromAction { timer.cancel() })

        // Does nothing if an earlier handler already took this back press; in select mode it
        // clears the selection and claims the press.
        disposables.add(onBackObservable.doOnNext(Consumer<Unit> {
            if (onBackConsumed) return@Consumer

            if (selectionManager.isSelectMode) {
                deselectAll()
                onBackConsumed = true
            }
        }).subscribe())
    }

    init {
        // Joda-Time numbers Monday as 1 and Sunday as 7, so a Wednesday start gives 7 - 2 = 5 days
        // (Wednesday to Sunday) and then three 7-day weeks, 26 cards in all.
        val sizes = listOf(7 - (startDate.dayOfWeek - 1), 7, 7, 7)
        var index = -1
        sizes.forEach {
            val days = mutableListOf<PlannerItem>()
            addSection(days)
            for (i in 0 until it) {
                // A single counter runs across all sections, so the dates stay consecutive from
                // one week to the next.
                index++
                val date = startDate.plusDays(index)
                days += PlannerItem().apply {
                    this.date = date
                    dateItem = getDateItem(app.realm, date)
                    this.schedules = getSchedulesForDate(date)
                    tasks = getTasksForDate(app.realm, date)
                    // Notes match only when their dueDate equals this date exactly, skipping
                    // trashed ones, sorted ascending by done state, due time and creation date.
                    notes = app.realm.where(Note::class.java).equalTo("isTrashed", false).equalTo("dueDate", date.toDate()!!).sort(arrayOf("isDone", "dueTime", "dateCreated"), arrayOf(ASC, ASC, ASC)).findAll()
                }
            }
        }
    }
}
