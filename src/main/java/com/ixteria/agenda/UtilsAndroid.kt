/*
 * Holds app-wide Android helpers: shared constants, global RxJava subjects and flags, and small
 * extensions for dialogs, popup menus, toasts, snackbars, list scrolling, system UI, unit
 * conversion and error reporting. Most helpers read the global `app`, which is lateinit, so it
 * must be assigned before anything here touches resources, system services or analytics. Extension
 * functions are paired with @JvmName top-level wrappers that take the receiver as their first
 * argument, giving Java callers plain static methods. Caught errors go through processCaughtError,
 * which reports to Crashlytics and to Firebase Analytics through logEvent.
 */
package com.ixteria.agenda

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.HandlerThread
import android.os.Looper
import android.support.design.widget.Snackbar
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.LinearSmoothScroller
import android.support.v7.widget.PopupMenu
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ClickableSpan
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast

import com.flask.colorpicker.ColorPickerView
import com.google.firebase.analytics.FirebaseAnalytics

import io.reactivex.Observable
import io.realm.Sort

import java.util.Calendar
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future

import kotlin.math.roundToInt

import org.joda.time.DateTime

const val EM_DASH = "\u2014"
const val EN_DASH = "\u2013"
const val BULLET = "\u2022"
const val BULLET2 = "\u25E6"
const val BULLET3 = "-"
const val BULLET4 = "\u2192"
const val BULLET5 = "\u25AA"
const val HTTP = "http://"
const val HTTPS = "https://"
const val ELLIPSIS = "..."
const val TAG = "sggTag"
const val NO_TIME = "--"
const val NULL_STRING = "_"

const val ACCESS_DATE_FORMAT = "M/d/yy-H:m"
const val DATE_FORMAT = "M/d/yy"
const val DATE_FORMAT_NAMED = "MMM d, yyyy"
const val DATE_FORMAT_TIME = "MMM d, yyyy - hh:mma"

const val VISIBLE = View.VISIBLE
const val INVISIBLE = View.INVISIBLE
const val GONE = View.GONE

// touch actions
const val ACTION_DOWN = 0
/**
 * With ACTION_DOWN, these hold the same values as MotionEvent's ACTION_DOWN, ACTION_UP,
 * ACTION_MOVE and ACTION_CANCEL, so they can be compared directly with a touch event's action.
 */
const val ACTION_UP = 1
const val ACTION_MOVE = 2
const val ACTION_CANCEL = 3

// design

const val WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT
const val MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT
const val ANIM_DURATION = 150L
const val LONG_ANIM_DURATION = 300L
const val SHORT_ANIM_DURATION = 100L
const val CLICK_DELAY = 50L
const val SHOW_MENU_DELAY = 75L
const val MAIN_PREF = "mainPref"

/**
 * These sizes are in dp, not pixels; dpToPx below turns them into pixels for the current screen
 * density.
 */
const val TOP_SCROLL_MARGIN_DP = 100
const val SPACER_HEIGHT_DP = 240
const val HIDE_LIMIT_DP = 1
const val SHOW_LIMIT_DP = 6
const val NO_MAX_LINES = 100

// list numerals
const val NUMBER_NUMERAL = 0
const val LOWER_CASE_ALPHABET_NUMERAL = 1
const val UPPER_CASE_ALPHABET_NUMERAL = 2
const val LOWER_CASE_ROMAN_NUMERAL = 3
const val UPPER_CASE_ROMAN_NUMERAL = 4

// player states
const val STATE_PLAYER_RELEASED = 0
const val STATE_PLAYER_LOADING = 1
const val STATE_PLAYER_INTERRUPT = 2
const val STATE_PLAYER_PLAYING = 3

// login tags
const val LOGIN_LANDING = 0
const val LOGIN_LOGIN = 1
const val LOGIN_CREATE = 2

const val CHROME_SCREENSHOT_KEY = "share_screenshot_as_stream"

// Request codes
const val IMAGE_GALLERY_RC = 101
const val READ_STORAGE_RC = 102
const val FIREBASE_AUTH_RC = 103
const val ALARM_RC = 104
const val GOOGLE_AUTH_RC = 105

/**
 * Short aliases for Realm's sort directions.
 */
val ASC = Sort.ASCENDING
val DESC = Sort.DESCENDING

/**
 * Reading this before it is assigned throws UninitializedPropertyAccessException, and every helper
 * below that uses resources, services or analytics reads it.
 */
lateinit var app: App

/**
 * Each subject is also lateinit and must be created before anyone subscribes or emits; a
 * PublishSubject only delivers events emitted after a subscriber joins.
 */
lateinit var fontObservable: io.reactivex.subjects.PublishSubject<FontConfig>
lateinit var metricsObservable: io.reactivex.subjects.PublishSubject<Unit>
lateinit var onBackObservable: io.reactivex.subjects.PublishSubject<Unit>
lateinit var keyboardObservable: io.reactivex.subjects.PublishSubject<Int>
lateinit var dateObservable: io.reactivex.subjects.PublishSubject<Int>

var onBackConsumed = false
/**
 * Starts at -1, below any real height, until something assigns a measured value.
 */
var keyboardHeight = -1
var cardWidthPx = 0

/**
 * Compared by identity: each Any() is a distinct object, so a payload check can only match this
 * exact instance.
 */
val payloadFontChanged = Any()
/**
 * Mutable and shared by every user, so anything added to it stays visible to all of them.
 */
val emptyList = arrayListOf<Any>()
val separators = arrayOf(".", "/", "-", ":")

@JvmField var localAppVersion = 1

/**
 * Looks up this app's own package and returns its versionCode; if the package cannot be found, the
 * error is reported and 1 is returned.
 */
fun getLocalAppVersion(): Int {
    return try {
        app.packageManager.getPackageInfo(app.packageName, 0).versionCode
    } catch (e: PackageManager.NameNotFoundException) {
        e.processCaughtError()
        1
    }
}

public fun setLocalAppVersion(version: Int) {
    localAppVersion = version
}

var latestAppVersion = -1


public val forceNonPremium
    get() = isDebug && false


/**
 * getInstance is called on every read; the !! turns a null result into a NullPointerException.
 */
public val firebaseAnalytics: FirebaseAnalytics
    get() = FirebaseAnalytics.getInstance(app)!!

/**
 * Unchecked cast: a holder that is not a MyHolder throws ClassCastException here.
 */
public fun RecyclerView.ViewHolder.getMyHolder(): MyHolder {
    return this as MyHolder
}

/**
 * Reports in a fixed order: Crashlytics first, then an analytics event carrying the message (or
 * "Null message"), then the stack trace, then toastError with the localized message, falling back
 * to the plain message.
 */
public fun Throwable.processCaughtError() {
    com.crashlytics.android.Crashlytics.logException(this)
    logEvent("Caught errors", message ?: "Null message")
    printStackTrace()
    toastError(localizedMessage ?: message ?: "Message is null")
}

@JvmName("processCaughtErrorOf")
fun processCaughtError(e: Throwable) = e.processCaughtError()

/**
 * Replaces whatever is currently on the clipboard; the clip label is built from the app name
 * resource.
 */
public fun copyToClipboard(cs: CharSequence) {
    val clipboard: ClipboardManager = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText("Copied text from " + stringRes(R.string.app_name), cs)
    clipboard.primaryClip = clip
}


/**
 * On API 21 and up, the three-argument append attaches the span directly. Older versions lack that
 * overload, so the text is wrapped in a SpannableString with the span covering all of it. Both
 * paths use flags 0 and return this so calls can be chained.
 */
public inline fun SpannableStringBuilder.append2(
        text: String, span: Any): SpannableStringBuilder {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) append(text, span, 0) else {
        val s = SpannableString(text)
        s.setSpan(span, 0, s.length, 0)
        append(s)
    }
    return this
}

/**
 * Covers the whole text, from 0 to length, with flags 0.
 */
public inline fun Spannable.setSpan(span: Any) = setSpan(span, 0, length, 0)
/**
 * Returns the adapter position of the focused child, or NO_POSITION (-1) when no child has focus.
 */
public inline fun RecyclerView.LayoutManager.getFocusedPos() = getFocusedChild()?.let { getPosition(it) } ?: RecyclerView.NO_POSITION

@JvmName("getFocusedPosOf")
fun getFocusedPos(manager: RecyclerView.LayoutManager) = manager.getFocusedPos()





/**
 * A duration of 0 keeps LinearSmoothScroller's own distance-based timing; any other value is
 * returned for every calculateTimeForScrolling call, whatever dx is. SNAP_TO_START lines the
 * target item's top up with the list's top, and onStopAction runs after the scroller's own onStop.
 */
public fun RecyclerView.LayoutManager.smoothScrollTo(
        ct: Context, position: Int, duration: Long = 0, onStopAction: (() -> Unit)? = null
) {

    val smoothScroller = object : LinearSmoothScroller(ct) {

        override fun onStop() {
            super.onStop()
            onStopAction?.invoke()
        }

        override fun calculateTimeForScrolling(dx: Int): Int {
            return if (duration == 0L) super.calculateTimeForScrolling(dx) else duration.toInt()
        }

        override fun getVerticalSnapPreference(): Int {
            return LinearSmoothScroller.SNAP_TO_START
        }
    }

    // The target must be set before startSmoothScroll, or the scroller has no position to seek.
    smoothScroller.targetPosition = position

    startSmoothScroll(smoothScroller)
}

@JvmName("smoothScrollToOf")
fun smoothScrollTo(manager: RecyclerView.LayoutManager, ct: Context, position: Int, duration: Long = 0, onStopAction: (() -> Unit)? = null) =
        manager.smoothScrollTo(ct, position, duration, onStopAction)

/**
 * Keeps the adapter as a keyed tag on the layout, so it can be fetched later with
 * getTag(R.bool.linearAdapter). Keyed tags need a resource id as the key, which the R.bool id
 * provides.
 */
public fun <T : Any> ViewGroup.setLinearAdapter(adapter: MyLinearAdapter<T>) {
    setTag(R.bool.linearAdapter, adapter)
    adapter.attachToLayout(this)
}

/** Runs [notify] while the list's item animator is detached. */
public fun RecyclerView.Adapter<*>.notifyWithoutAnim(list: RecyclerView, notify: () -> Unit) {
    // The animator is saved, detached while notify runs, and then the same instance is put back.
    val animator = list.itemAnimator
    list.itemAnimator = null
    notify()
    list.itemAnimator = animator
}

/**
 * Only views that have moved are animated, so views already at 0 are left alone.
 */
public fun showHiddenToolbars(vararg views: View) {
    for (view in views) {
        if (view.translationY != 0f) view.anim().translationY(0f)
    }
}

public fun Window.enableFullscreen(enable: Boolean) {
    if (enable) hideSysUi() else showSysUi()
}

@JvmName("enableFullscreenOf")
fun enableFullscreen(window: Window, enable: Boolean) = window.enableFullscreen(enable)

/**
 * The attributes are written back through setAttributes so the window applies the changed flags.
 * The system UI visibility is set to exactly SYSTEM_UI_FLAG_FULLSCREEN, which replaces any other
 * visibility flags.
 */
public fun Window.hideSysUi() {
    val attrs = attributes
    attrs.flags = attrs.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
    attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS.inv()
    attributes = attrs
    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
}

/**
 * Mirrors hideSysUi. SYSTEM_UI_FLAG_VISIBLE is 0, so every system UI visibility flag is cleared.
 */
public fun Window.showSysUi() {
    val attrs = attributes
    attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
    attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS.inv()
    attributes = attrs
    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
}

/** Slides the toolbar (and bottom bar with fab) out of view while scrolling down and back while scrolling up. */
public fun hideUiOnScroll(list: RecyclerView, toolbar: View, bottombar: View? = null, fab: View? = null) {
    // A fab needs a bottom bar, because its offset is computed from the bar's height; passing only
    // a fab throws IllegalStateException.
    check(!(fab != null && bottombar == null)) { "" }
    // The tag acts as a guard, so repeated calls on the same list add only one scroll listener.
    if (list.getTag(R.string.hideToolbarsAttached) != null) return
    list.setTag(R.string.hideToolbarsAttached, Any())
    // The fab's offset is capped at the bar height minus this margin. For example, at density 3
    // the margin is 48px, so with a 168px bar the fab moves at most 120px.
    val fabTranslationMargin = dpToPx(16)

    val listener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Skips work when the toolbar is already fully shown and the list scrolls up, or fully
            // hidden and the list scrolls down.
            if (toolbar.translationY == 0f && dy < 0
                    || toolbar.translationY == -toolbar.height.toFloat() && dy > 0) return
            if (dy > 0) {
                // The toolbar moves up by dy and stops at minus its height. For example, with a
                // height of 150, a translation of -100 and dy of 80, max(-150, -180) gives -150.
                toolbar.translationY = Math.max(-toolbar.height.toFloat(), toolbar.translationY - dy)
                if (bottombar != null) {
                    // The bottom bar moves down by the same dy, capped at its own height so it
                    // ends just off screen.
                    val bottomY = Math.min(bottombar.height.toFloat(), bottombar.translationY + dy)
                    bottombar.translationY = bottomY
                    fab?.translationY = Math.min(bottombar.height.toFloat() - fabTranslationMargin, bottomY)
                }
            } else if (dy < 0) {
                // While scrolling up, dy is negative, so subtracting it raises the translation
                // back toward 0, where it is clamped.
                toolbar.translationY = Math.min(0f, toolbar.translationY - dy)
                if (bottombar != null) {
                    val bottomY = Math.max(0f, bottombar.translationY + dy)
                    bottombar.translationY = bottomY
                    fab?.translationY = Math.min(bottombar.height.toFloat() - fabTranslationMargin, bottomY)
                }
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // Runs only when scrolling stops with the toolbar partly hidden. With a height of 150,
            // a translation of -60 is under half the height, so the toolbar snaps to shown; -90
            // snaps to hidden.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && toolbar.translationY != -toolbar.height.toFloat() && toolbar.translationY != 0f) {
                // Snap to fully shown or fully hidden, whichever is closer
                val show = Math.abs(toolbar.translationY) < toolbar.height * 0.5
                val start = toolbar.translationY
                val end = if (show) 0f else -toolbar.height.toFloat()
                val diff = end - start
                // The toolbar animation and a list scroll by the same diff run together for
                // ANIM_DURATION. For example, going from -60 to 0 gives a diff of 60, rounded to
                // whole pixels for the scroll.
                syncAnimators(ANIM_DURATION, {}, toolbar.anim().translationY(end),
                        list.scrollYAnimator(diff.roundToInt()))
                if (bottombar != null) {
                    val bottomEnd = if (show) 0f else bottombar.height.toFloat()
                    bottombar.anim().translationY(bottomEnd)
                    // When hiding, the fab goes to the same capped offset used while scrolling;
                    // when showing, it returns to 0.
                    fab?.anim()?.translationY(if (!show)
                        Math.min(bottombar.height.toFloat() - fabTranslationMargin, bottomEnd) else 0f)
                }
            }
        }
    }
    list.addOnScrollListener(listener)
}

@JvmName("hideUiOnScrollOf")
fun RecyclerView.hideUiOnScroll(toolbar: View, bottombar: View? = null, fab: View? = null): Unit = hideUiOnScroll(this, toolbar, bottombar, fab)

val deselectAllPayload = Any()
val headerPayload = Any()
val footerPayload = Any()

/**
 * Each call starts a new HandlerThread. getLooper waits until the thread's looper is ready, and
 * the thread keeps running until that looper is quit.
 */
public fun getThreadLooper(name: String): Looper {
    val t = HandlerThread(name)
    t.start()
    return t.looper
}

/** Sets the layout height to a value in pixels */
public inline fun View.setHeightPx(height: Int) {
    val params = layoutParams
    params.height = height
    layoutParams = params
}

@JvmName("setHeightPxOf")
fun setHeightPx(view: View, height: Int) = view.setHeightPx(height)

/**
 * A null date opens the picker on the current day. Joda months run from 1 to 12 and the picker's
 * from 0 to 11, so 1 is subtracted going in and added coming out: March is Joda 3, picker 2, and
 * back to 3. The picked date is at midnight.
 */
public fun Activity.showDatePicker(
        date: DateTime?,
        onPicked: (DateTime?) -> Unit,
        showClear: Boolean = false,
        neutralText: String = "",
        onNeutral: (() -> Unit)? = null
) {
    val date = date ?: DateTime()
    val dialog = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, month, day ->
        onPicked(DateTime(year, month + 1, day, 0, 0))
    }, date.year, date.monthOfYear - 1, date.dayOfMonth)

    // Both options use the neutral button, so showClear takes precedence and the custom neutral
    // button is added only when showClear is off.
    if (showClear) {
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Clear", MyDialogCallback({ onPicked(null) }))
    } else if (!neutralText.isBlank() && onNeutral != null) {
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralText, MyDialogCallback({ onNeutral() }))
    }

    // setFirstDayOfWeek exists only from API 21, so older versions keep the picker's default week
    // start.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        dialog.datePicker.firstDayOfWeek = Calendar.MONDAY
    }

    dialog.show()
}

/** Lets a trailing lambda receive the picked date. */
public fun Activity.showDatePicker(date: DateTime?, onPicked: (DateTime?) -> Unit) = showDatePicker(date, onPicked, false)

/**
 * Times from the picker are placed on this fixed date, so only their hour and minute carry
 * meaning.
 */
val defDateForTimePickers = DateTime(1995, 11, 28, 0, 0)

public fun Activity.showTimePicker(
        time: DateTime?,
        onPicked: (DateTime?) -> Unit,
        showClear: Boolean = false,
        neutralText: String = "",
        onNeutral: ((DateTime?) -> Unit)? = null
) {
    // The neutral button sets trigger to false and then clicks the positive button. That fires
    // OnTimeSetListener, which now stores the picked time in d instead of calling onPicked, and
    // onNeutral then receives it. If no time was given, the picker opens at 00:00; the false
    // argument selects 12-hour mode.
    var trigger = true
    var d = time
    val dialog = TimePickerDialog(this, TimePickerDialog.OnTimeSetListener { _, hours, minutes ->
        val finalDate = DateTime(defDateForTimePickers.year, defDateForTimePickers.monthOfYear, defDateForTimePickers.dayOfMonth, hours, minutes)
        if (trigger) onPicked(finalDate) else {
            d = finalDate
        }
    }, d?.hourOfDay ?: 0, d?.minuteOfHour ?: 0, false)

    if (showClear) {
        // This uses the negative slot, so it replaces the dialog's own cancel button.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Clear", MyDialogCallback({ onPicked(null) }))
    }

    if (!neutralText.isBlank() && onNeutral != null) {
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralText, MyDialogCallback({
            trigger = false
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).callOnClick()
            onNeutral(d)
        }))
    }

    dialog.show()
}

/**
 * The whole hours come from truncating the double (9.5 gives 9); the minutes come from minutePart.
 * A null time opens the picker at 00:00.
 */
public fun Activity.showTimePicker(time: Double?, onPicked: (Double) -> Unit) {
    val dialog = TimePickerDialog(this, TimePickerDialog.OnTimeSetListener { _, hours, minutes ->
        onPicked(toHoursDouble(hours, minutes))
    }, time?.toInt() ?: 0, time?.minutePart() ?: 0, false)
    dialog.show()
}

@JvmName("showTimePickerOf")
fun showTimePicker(activity: Activity, time: Double?, onPicked: (Double) -> Unit) = activity.showTimePicker(time, onPicked)

/**
 * Each call creates its own executor. shutdown lets the already submitted callable finish while
 * refusing new tasks, and Future.get blocks until the result is ready.
 */
fun <T> runCallable(callable: Callable<T>): Future<T> {
    // The executor ends its thread once the callable has run.
    return Executors.newSingleThreadExecutor().run { submit(callable).also { shutdown() } }
}

private inline fun <reified T> getSpans(spanned: Spanned): Array<T> {
    return spanned.getSpans(0, spanned.length, T::class.java)!!
}

/**
 * Any key-down event counts as enter, whatever its key code, as do the IME next and done actions.
 */
public fun isEnter(actionId: Int, event: KeyEvent?): Boolean {
    return actionId == EditorInfo.IME_ACTION_NEXT
            || actionId == EditorInfo.IME_ACTION_DONE
            || event != null && event.action == KeyEvent.ACTION_DOWN
}

/** Stores the adapter and sets it to a recycler view. */
public fun <T : MyAdapter<out Any?>> RecyclerView.setMyAdapter(myAdapter: T, cacheSize: Int = 20) {
    setItemViewCacheSize(cacheSize)
    myAdapter.recyclerView = this
    layoutManager = myAdapter.manager
    adapter = myAdapter
}

/**
 * crossinline is required because the lambda is called from inside an object; a null view reaching
 * onClick throws through the !!.
 */
public inline fun clickableSpanInst(crossinline onClick: (View) -> Unit): ClickableSpan {
    return object : ClickableSpan() {
        override fun onClick(v: View?) {
            onClick.invoke(v!!)
        }
    }
}

/**
 * Identical to fromHtml below except for the !! non-null assertion. On API 24 and up,
 * FROM_HTML_MODE_LEGACY asks for the same parsing as the older one-argument overload.
 */
public inline fun String.toHtml(): Spanned {
    return (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(this))!!
}

public inline fun String.fromHtml(): Spanned {
    return (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(this))
}

/**
 * Takes a color value itself, whereas idToStateList takes a color resource id.
 */
public fun colorToStateList(color: Int): ColorStateList = ColorStateList(arrayOf(intArrayOf(
        android.R.attr.state_enabled)), intArrayOf(color))

/**
 * Context.getColor only exists from API 23, so older versions use Resources.getColor.
 */
public fun idToStateList(color: Int): ColorStateList = ColorStateList(arrayOf(intArrayOf(
        android.R.attr.state_enabled)), intArrayOf((if (Build.VERSION.SDK_INT >= 23)
    app.getColor(color) else app.resources.getColor(color))))

/**
 * A null value is turned into an empty string before MyAlertBuilder receives it.
 */
public fun FragmentActivity.alert(longText: Boolean = false, value: String? = "", hint: String = "", cancelable: Boolean = true): MyAlertBuilder {
    return MyAlertBuilder(this, longText, value ?: "", hint, cancelable)
}

/**
 * warn shows a long toast and feedback a short one.
 */
public fun Context.warn(msg: String) = toast(msg, false)
public fun Context.feedback(msg: String) = toast(msg, true)

@JvmName("warnOf")
fun warn(ctx: Context, msg: String) = ctx.warn(msg)
@JvmName("feedbackOf")
fun feedback(ctx: Context, msg: String) = ctx.feedback(msg)

/** Shows the note's dates, group and size in an alert. */
fun FragmentActivity.showNoteInfo(note: Note) {
    val info = StringBuilder()
    info.append("Created: ${note.dateCreated.dateTime.toString(DATE_FORMAT_TIME)}\n")
    info.append("Modified: ${note.dateModified.dateTime.toString(DATE_FORMAT_TIME)}\n")
    note.dueDate?.let { info.append("Due: ${it.dateTime.toString(DATE_FORMAT_NAMED)}${if (note.dueTime != 0.0) " - " + toTime12(note.dueTime) else ""}\n") }
    note.dateDone?.let { info.append("Done: ${it.dateTime.toString(DATE_FORMAT_TIME)}\n") }
    note.dateTrashed?.let { info.append("Trashed: ${it.dateTime.toString(DATE_FORMAT_TIME)}\n") }
    info.append("Group: ${note.group?.title ?: "None"}\n")
    info.append("Items: ${note.contents.size}, attachments: ${note.attachments.size}")
    alert(cancelable = false).setTitle("Note Info").setMessage(info).setPositiveButton("OK", null).show()
}

/** Picks a date, then a time, and sets the note's reminder for them. */
fun FragmentActivity.showReminderDialog(note: Note) {
    // The id is read now, before any dialog opens, and the callbacks use only this copy. The date
    // picker defaults to tomorrow when the note has no due date; the chosen time is then applied
    // to the date with seconds and milliseconds set to 0.
    val id = note.id
    showDatePicker(note.dueDate?.dateTime ?: today().plusDays(1), { date ->
        // today or earlier goes straight to setReminder, which refuses it
        if (date != null && date <= today()) AlarmReceiver.setReminder(this, date, id)
        else if (date != null) showTimePicker(now(), { time ->
            if (time != null) AlarmReceiver.setReminder(this, date.withTime(time.hourOfDay, time.minuteOfHour, 0, 0), id)
        })
    })
}

/**
 * The toast uses a custom TextView built on the application context.
 */
public fun Context.toast(msg: String, isShort: Boolean) {
    val showToast = {
        val tv1 = TextView(app)
        tv1.text = msg
        tv1.typeface = android.support.v4.content.res.ResourcesCompat.getFont(this, R.font._normal)
        tv1.gravity = Gravity.CENTER
        tv1.minEms = 5
        tv1.background = getDrawableRes(R.drawable.recitation_control)
        setColorForId(R.color.colorTextGray8, tv1)
        setPadding(16, 12, 16, 12, tv1)
        val toast = Toast(app)
        toast.duration = if (isShort) Toast.LENGTH_SHORT else Toast.LENGTH_LONG
        toast.view = tv1
        toast.show()
    }

    // Activities post the toast to their UI thread. From any other context it is built on the
    // calling thread, which Toast requires to have a Looper.
    if (this is Activity) {
        runOnUiThread { showToast() }
    } else showToast()

}

/**
 * The fragment is added without a container or tag. commitAllowingStateLoss avoids the exception
 * that a commit after onSaveInstanceState would throw, but such an add can be lost if the state is
 * later restored.
 */
fun DialogFragment.show(ac: FragmentActivity) {
    val ft = ac.supportFragmentManager.beginTransaction()
    ft.add(this, null)
    ft.commitAllowingStateLoss()
}

/**
 * Passes root and onDone to animateByScalingRoot, then shows whatever it returns through
 * show(activity).
 */
public fun <T : MyBottomSheetFragment> T.showWithAnimation(
        activity: FragmentActivity, root: View, onDone: (() -> Unit)? = null) = animateByScalingRoot(
        root, endAction = onDone)
        .show(activity)

@JvmName("showWithAnimationOf")
fun showWithAnimation(fragment: MyBottomSheetFragment, act: FragmentActivity, anchor: View, onDone: (() -> Unit)? = null) =
        fragment.showWithAnimation(act, anchor, onDone)

/**
 * With no color given, the picker starts at white. OK passes the selected color, Reset passes
 * null, and Cancel calls nothing.
 */
public fun FragmentActivity.showColorPicker(color: Int?, onChoose: (Int?) -> Unit) {
    val colorPicker = com.flask.colorpicker.builder.ColorPickerDialogBuilder.with(this).setTitle("Choose color").lightnessSliderOnly()
            .initialColor(color ?: (if (Build.VERSION.SDK_INT >= 23) app.getColor(R.color.white) else app.resources.getColor(R.color.white)))
            .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE).density(8).setNegativeButton("Cancel", null)
            .setPositiveButton("OK", com.flask.colorpicker.builder.ColorPickerClickListener { _, selectedColor, _ ->
                onChoose(selectedColor)
            }).build()
    colorPicker.setButton(DialogInterface.BUTTON_NEUTRAL, "Reset", MyDialogCallback({ onChoose(null) }))
    colorPicker.show()
}

@JvmName("showColorPickerOf")
fun showColorPicker(activity: FragmentActivity, color: Int?, onChoose: (Int?) -> Unit) = activity.showColorPicker(color, onChoose)

/**
 * This short form applies no hiding or show-only filtering.
 */
public fun View.showMenu(menu: Int, menuListener: (MenuItem) -> Unit) =
        showMenu(menu, { menuListener(it) }, null, null)

@JvmName("showMenuOf")
fun showMenu(view: View, menu: Int, menuListener: (MenuItem) -> Unit, hideIds: IntArray? = null, showOnlyIds: IntArray? = null) =
        view.showMenu(menu, menuListener, hideIds, showOnlyIds)

/**
 * MenuPopupHelper and MenuBuilder are restricted support-library APIs, which the lint suppression
 * covers. They are used so setForceShowIcon can show the icons, and the popup opens after
 * SHOW_MENU_DELAY (75ms).
 */
@SuppressLint("RestrictedApi")
public fun View.showMenu(menu:  Int, menuListener: (MenuItem) -> Unit, hideIds: IntArray?, showOnlyIds: IntArray?) {
    val popup = PopupMenu(context, this, Gravity.START)
    popup.inflate(menu)

    // Hiding items and showing only some items cannot be combined
    check(!(hideIds != null && showOnlyIds != null && !hideIds.isEmpty() && !showOnlyIds.isEmpty())) { "" }
    // The items are collected into a list before any removal, so removing entries does not shift
    // the indexes still being read.
    if (hideIds != null && !hideIds.isEmpty()) {
        (0 until popup.getMenu().size()).map { popup.getMenu().getItem(it) }
                .filter { hideIds.contains(it.itemId) }
                .forEach { popup.getMenu().removeItem(it.itemId) }
    }
    if (showOnlyIds != null && !showOnlyIds.isEmpty()) {
        (0 until popup.getMenu().size()).map { popup.getMenu().getItem(it) }
                .filter { !showOnlyIds.contains(it.itemId) }
                .forEach { popup.getMenu().removeItem(it.itemId) }
    }

    // Returning true marks every click as handled.
    popup.setOnMenuItemClickListener(android.support.v7.widget.PopupMenu.OnMenuItemClickListener { item ->
        menuListener(item)
        true
    })

    for (i in 0 until popup.getMenu().size()) {
        val item = popup.getMenu().getItem(i)
        val itemDrawable = item.icon
        if (itemDrawable != null) {
            // mutate gives this drawable its own state, so the tint does not spread to other users
            // of the same icon resource.
            itemDrawable.mutate()
            itemDrawable.setColorFilter(if (Build.VERSION.SDK_INT >= 23) app.getColor(
                    R.color.colorIconMenu) else app.resources.getColor(R.color.colorIconMenu),
                    PorterDuff.Mode.SRC_ATOP)
        }
    }
    val helper = android.support.v7.view.menu.MenuPopupHelper(context, popup.getMenu() as android.support.v7.view.menu.MenuBuilder,
            this, false, 0, R.style.Popup)
    helper.setGravity(Gravity.START)
    helper.setForceShowIcon(true)
    postDelayed({ helper.show() }, SHOW_MENU_DELAY)
}

val isDebug: Boolean
    get() = false

// Debug toasts are disabled
public inline fun toastDebug(msg: String) {
}

// Error toasts are disabled
public fun toastError(msg: String) {
}

/**
 * Shown as a short toast through feedback.
 */
public inline fun toastNoConnection() {
    app.feedback("No internet connection")
}

/**
 * fromCallable checks the network again on each subscription and emits one boolean: false when
 * there is no active network info, otherwise whether it is connected or connecting.
 */
public fun checkConnection() = Observable.fromCallable(Callable {
    val info = (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
    info != null && info.isConnectedOrConnecting
}).ioAndMain()


/**
 * The keyboard state is combined with ADJUST_RESIZE, so the window shrinks to make room for the
 * keyboard. Nothing happens if the dialog has no window.
 */
public inline fun Dialog.setAdjustResize(showKeyboard: Boolean) {
    window?.apply {
        setSoftInputMode((if (showKeyboard) WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        else WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN) or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }
}

@JvmName("setAdjustResizeOf")
fun setAdjustResize(dialog: Dialog, showKeyboard: Boolean) = dialog.setAdjustResize(showKeyboard)

/**
 * A null argument is logged as an empty string.
 */
public inline fun log(o: Any?) {
    val str = o?.toString() ?: ""
    Log.d(TAG, str)
}



/** Returns an array that represents the new width and height */
public fun Activity.calculateBitmapWidthAndHeight(filePath: String, maxWidth: Int, maxHeight: Int, useWidthAsBase: Boolean = false): IntArray {
    val options = BitmapFactory.Options()
    options.inJustDecodeBounds = true
    BitmapFactory.decodeFile(filePath, options)
    val width = options.outWidth
    var height = options.outHeight
    val ratio = width.toFloat() / height.toFloat()

    var finalWidth: Int
    var finalHeight: Int
    if (useWidthAsBase) {
        check(maxWidth != 0) { "" }
        finalWidth = maxWidth
        height = (maxWidth / ratio).toInt()
        finalHeight = if (maxHeight > 0 && height > maxHeight) maxHeight else height
    } else {
        if (maxWidth > 0 && width > maxWidth) {
            finalWidth = maxWidth
            height = (maxWidth / ratio).toInt()
        } else finalWidth = width

        if (maxHeight > 0 && height > maxHeight) {
            finalWidth = (ratio * maxHeight).toInt()
            finalHeight = maxHeight
        } else finalHeight = height
    }

    return intArrayOf(finalWidth, finalHeight)
}

public fun Activity.getContentView() = findViewById<View>(android.R.id.content)

@JvmName("getContentViewOf")
fun getContentView(activity: Activity) = activity.getContentView()

/**
 * Finds the same content view as getContentView, but through the decor view, and asserts it is
 * non-null.
 */
public fun Activity.getRootLayout(): ViewGroup = window
        .decorView
        .findViewById<ViewGroup>(android.R.id.content)!!

/**
 * Everything runs on the UI thread. The snackbar anchors on the content view's first child, and a
 * non-indefinite snackbar lasts 5000ms.
 */
public fun Activity.snack(msg: CharSequence, isIndef: Boolean = true,
                       actionText: CharSequence? = null, onClick: (() -> Unit)? = null,
                       onDismiss: (() -> Unit)? = null) {

    runOnUiThread {
        val snack = Snackbar.make(getRootLayout().getChildAt(0), "",
                if (isIndef) Snackbar.LENGTH_INDEFINITE else 5000)
        val view = snack.getView()
        val tv1 = view.findViewById<View>(R.id.snackbar_text) as TextView
        val tv2 = view.findViewById<View>(R.id.snackbar_action) as TextView

        tv1.text = msg
        tv2.text = actionText

        tv1.typeface = fontRes(R.font._normal)
        tv2.typeface = fontRes(R.font._header)
        setTextSizePx(tv1, dimenResPx(R.dimen.fontSmall))
        setTextSizePx(tv2, dimenResPx(R.dimen.fontSmall))
        tv1.setTextColor(if (Build.VERSION.SDK_INT >= 23) app.getColor(
                R.color.colorTextLight) else app.resources.getColor(R.color.colorTextLight))

        snack.setActionTextColor(if (Build.VERSION.SDK_INT >= 23) app.getColor(R.color.colorAccent)
        else app.resources.getColor(R.color.colorAccent))
                .addCallback(object: Snackbar.Callback() {
                    override fun onDismissed(snackbar: Snackbar?, event: Int) {
                        super.onDismissed(snackbar, event)
                        onDismiss?.invoke()
                    }
                })
                .setAction(actionText ?: "OK") {
                    onClick?.invoke()
                    snack.dismiss()
                }.show()
    }
}

/**
 * Uses the system display density and truncates the result: 10dp at density 2.625 is 26.25, which
 * becomes 26.
 */
public fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()

@JvmName("dpToPxOf")
fun Int.dpToPx(): Int = dpToPx(this)

/**
 * Truncates toward zero, so converting back and forth can lose up to one unit.
 */
public inline fun pxToDp(px: Int): Int = (px / Resources.getSystem().displayMetrics.density).toInt()

/**
 * applyDimension includes the user's font scale, unlike dpToPx.
 */
public inline fun spToPx(sp: Int): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
        sp.toFloat(),
        Resources.getSystem().displayMetrics).toInt()

public inline fun pxToSp(px: Int): Int = (px / Resources.getSystem().displayMetrics.scaledDensity).toInt()

/**
 * Every event is logged as SELECT_CONTENT, with category as the content type and subCategory as
 * the item id.
 */
public fun logEvent(category: String, subCategory: CharSequence) {
    FirebaseAnalytics.getInstance(app).logEvent(
            FirebaseAnalytics.Event.SELECT_CONTENT, Bundle().apply {
        putString(FirebaseAnalytics.Param.CONTENT_TYPE, category)
        putString(FirebaseAnalytics.Param.ITEM_ID, subCategory.toString())
    })
}
