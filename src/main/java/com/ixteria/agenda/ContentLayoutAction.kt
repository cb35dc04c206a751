package com.ixteria.agenda

import android.view.Gravity
import android.view.View
import kotlinx.android.synthetic.main.note_dialog_adapter.view.*

@Suppress("UNCHECKED_CAST")
class ContentLayoutAction(
	private val view: View,
	private val content: Content,
	private val adapter: NoteDialogAdapter,
	private val pos: Int,
	private val holder: MyHolder,
	private val payloads: List<Any?>,
) : () -> Boolean {

	override fun invoke(): Boolean {
		// Content layout must be *center* only if whole para is centered
		val contentIsCentered = content.alignment == 1 && content.type == 0
		// List items stay START-aligned even when their alignment is centered.
		view.content.gravity = if (contentIsCentered) Gravity.CENTER else Gravity.START

		// Set content indent
		adapter.u.setIndentWidth(
			view.indent,
			if (contentIsCentered) 0 else content.indent * dpToPx(32)
		)

		if (content.type == 0) {
			// Only the first paragraph shows the hint.
			view.content.hint = if (pos == 0) stringRes(R.string.contentHint) else ""
			view.checkLayout.visibility = View.GONE
			view.bullet.visibility = View.GONE
		} else {
			view.content.hint = "List item .."
			// Set checkbox and bullet accordingly
			when (content.type) {
				1 -> {
					view.checkLayout.visibility = View.VISIBLE
					view.bullet.visibility = View.INVISIBLE
					// Set state
					view.checked.setOnCheckedChangeListener(null)
					view.checked.isChecked = content.isChecked
					// Strike any span lines for text
					view.content.strikeThrough(content.isChecked)
					view.checked.setOnCheckedChangeListener { _, isChecked ->
						content.isChecked = isChecked
						view.content.strikeThrough(isChecked)
					}
				}
				2 -> {
					view.checkLayout.visibility = View.INVISIBLE
					view.bullet.visibility = View.VISIBLE
					view.bullet.text = getBulletForIndent(content.indent)
				}
				3 -> {
					view.checkLayout.visibility = View.INVISIBLE
					view.bullet.visibility = View.VISIBLE

					// Find pos of the nearest type 3 item above with the same indent,
					// skipping items that are indented deeper
					var foundPos = -1
					// Scan upward: a shallower item or a same-indent non-numbered item ends the
					// run, and deeper items are skipped. For example, "1." at indent 0 followed by
					// an indent 1 child makes this indent 0 item "2.".
					for (i in pos - 1 downTo 0) {
						val prevContent = adapter.contents[i]
						if (content.indent > prevContent.indent ||
								(prevContent.indent == content.indent && prevContent.type != 3)) {
							break
						}
						else if (prevContent.indent == content.indent) {
							foundPos = i
							break
						}
					}
					// Continue the numbering of the item found above, else start at 1
					val number =
						if (foundPos == -1)
							1
						else
							(adapter.contents[foundPos].tags[adapter.numberKey] as Int) + 1
					content.tags[adapter.numberKey] = number
					view.bullet.text = getBulletForIndent(indent = content.indent, number = number) + "."
				}
				else -> {

				}
			}
		}

		return true
	}


}
