/*
 * Shows a fixed two-section list of feedback entries and tips. Each row has a header and a text,
 * and the header shows only on a section's first row. The constructor fills the sections through
 * addSections. onBind maps an adapter position to a section and an offset, sets the header, then
 * styles the text. Feedback rows become clickable and launch email or the store, and each tip gets
 * its leading title bolded and tinted blue.
 */
package com.ixteria.agenda

import android.os.Build
import android.support.v4.app.FragmentActivity
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import kotlinx.android.synthetic.main.tips_adapter.view.*

class TipsAdapter(activity: FragmentActivity): MySectionedAdapter<String>(activity) {
	// Indexed by section number in onBind, so its order must match the order of the lists passed
	// to addSections: feedback is section 0 and tips is section 1.
	val headers = arrayListOf("Feedback", "Tips")
	
	init {
		// onBind attaches launchEmail to the first entry and launchPlaystore to every other one,
		// so the order of these strings decides which action each row triggers.
		val feedback = arrayListOf("Send feedback at feedback@mail.example",
                "Support the development of new features by giving 5 stars to the app.")
		
		// Each tip should begin with a title ending at its first period, since onBind styles
		// everything up to that period; the app name is filled in once, when the adapter is built.
		val tips = arrayListOf(
                "Cross-platform. The app is available on Android and Windows 10. The iOS version is currently in development (and soon, a Mac version). Just search OneKeep in the playstore for Android or in Microsoft store for Windows 10.",
				"Indented items. Indented items in a note are shown only while editing the note and not in the list of notes.",
				"Tasks. You can create a task for a note on a given day by entering the note's title in the search box in the planner. The note must have no due date, or the date you are creating the task on is before the note's due date or after it but within 7 days. Also, the note must not be marked as done, not trashed, and its leading item (title) must be at most one thousand characters long.",
				"Free time. The free time for each day is calculated by deducting from 24 hours the total duration of all the tasks on that day and also the daily activities applicable on that day.",
				"Dayoffs. You can set a daily activity to be inactive during dayoffs (e.g. work, school, etc.) so that they are disabled during dayoffs. You can mark a day as dayoff in the planner, or you can change the default dayoffs (weekends) in the settings (requires app restart to take effect).",
				"Inserting item. Tapping the checkbox/bullet/number button will insert a blank item next to the focused item, or if none, to the end of the list. However, if you want to remove the checkbox/bullet/numbering, select any part of the item's text before tapping the button.",
				"Formatting tools. Using any of the formatting tools without selecting part of a text will apply the formatting on the entire line.",
				"Change highlight color. Long press (or right click in Windows 10) on the highlight tool to change its color. Same also with the text color tool.",
				"Auto-save. While editing a note, an item's text and formatting are automatically saved after the editor losses focus.",
				"Auto-delete. Empty notes are deleted automatically when the dialog is closed. Also, blank items inside a note are automatically deleted, so no need to delete them manually.",
				"Moving items. In Android, you can move an item in a list by holding the menu button then dragging the item. In Windows 10, you can do so by showing the drag handle through the dialog option.",
				"Tagging checklist items. Checklist items with the same tag will be grouped together when you use the rearrange option. A tag is a '#' followed by any word and must be at the end of a content_item item (e.g. #MyTag, #Pineapple).",
				"Rearranging a checklist. Using the rearrange option will rearrange the items in the following order: 1. Normal items, 2. Low priority items, 3. Strikethroughed items, 4. Checked items.",
				"Strikethrough. You can strikethrough an item instead of checking it to signify that the item is complete but not yet verified or tested to be complete. You can then check it when you're certain that the item is complete.",
				"Sharing. In Android, you can share a content or text from any app to ${stringRes(R.string.app_name)} and it will be saved as a note.",
				"Links. Also in Android, you can share a link from any browser to ${stringRes(R.string.app_name)} and it will be saved as a note. In addition, opening a note with a link in it will launch the link.",
				"Due time. If you set the due time of a note and the note is due today, hours left until it is due will be shown in the planner.",
				"Day-end. Countdown until day-end will be shown in the planner. You can change the day-end in the settings.",
				"Selection. After selecting a card by long pressing (or by using the select option in Windows 10), you can select other cards by just tapping on it.",
				"Keyboard shortcuts. While editing a note in Windows 10, Tab: indent, Shift+Tab: decrease indent, Ctrl+H: highlight, Ctrl+T: text color, Ctrl+P: pin/unpin note, Ctrl+M: show/hide drag handle, Ctrl+R: rearrange list, Ctrl+E: center, Ctrl+B: bold, Ctrl+I: italic, Ctrl+U: underline. Also, pressing Ctrl+N anywhere in the app will open a new note."
		)
		
		addSections(feedback, tips)
	}
	
	override fun onBind(h: MyHolder, pos: Int, payloads: MutableList<Any>) {
		val ctx = h.itemView
		// Splits the flat adapter position into the section index and the row's offset inside that
		// section, and both values index headers and sections below.
		val (sec, posRel) = getGroupAndPosRel(pos)
		
		// Both branches set visibility because holders are reused: a row bound earlier as a
		// section's first row would otherwise keep showing its header and divider.
		if(posRel != 0) {
			ctx.header.visibility = View.GONE
			ctx.divider.visibility = View.GONE
		} else {
			ctx.header.visibility = View.VISIBLE
			ctx.divider.visibility = View.VISIBLE
			ctx.header.text = headers[sec]
		}
		val s = sections[sec][posRel]
		
		val string = SpannableString(s)
		if(sec == 0) {
			if(posRel == 0) {
				string.setSpan(MyClickableSpan {
                    activity.launchEmail()
                })
			} else {
				string.setSpan(MyClickableSpan {
                    activity.launchPlaystore()
                })
			}
		} else {
			// Highlight the tip's title, i.e. the text up to its first period
			val a = s.indexOf('.')
			// For "Free time. ..." the period is at index 9, so both spans cover 0 until 10, the
			// text "Free time."; a tip with no period gives -1 and so an empty span.
			string.setSpan(BoldSpan(), 0, a + 1, 0)
			// getColor on a Context needs API 23, so older versions read the color through
			// resources instead.
			string.setSpan(ForegroundColorSpan(if(Build.VERSION.SDK_INT >= 23)
                app.getColor(R.color.blue) else app.resources.getColor(R.color.blue)),
                    0, a + 1, 0)
		}
		
		
		// Without LinkMovementMethod the TextView does not pass taps on to the clickable spans set
		// on feedback rows.
		ctx.content.movementMethod = LinkMovementMethod.getInstance()
		ctx.content.text = string
	}
	
	override fun getLayoutId() = R.layout.tips_adapter
}
