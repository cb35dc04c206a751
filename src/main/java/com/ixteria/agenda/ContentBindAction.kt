/*
 * Binds one content row's editor to its Content each time it is invoked, because recycled views
 * must drop the links to what they showed before. It moves the content and editor link to the new
 * pair, restores text and spans, dims low-priority unchecked checkbox items, and installs the
 * handlers for the row menu, drag, text watcher, backspace and focus loss. These handlers call the
 * adapter's Helper (adapter.u) for indent, type and merge changes. The focus-loss handler saves
 * text and then signals adapter.focusChangeObservable, which saveNote waits on.
 */
package com.ixteria.agenda

import android.text.InputType
import android.text.TextWatcher
import android.view.View
import kotlinx.android.synthetic.main.note_dialog_adapter.view.*
import kotlin.jvm.internal.Ref

/**
 * Each invocation rebinds one row, and pos is compared with adapter.itemInserted to decide whether
 * this row was just inserted.
 */
@Suppress("UNCHECKED_CAST")
class ContentBindAction(
	private val view: View,
	private val content: Content,
	private val adapter: NoteDialogAdapter,
	private val pos: Int,
	private val holder: MyHolder,
	private val payloads: List<Any?>,
) : () -> Unit {

	/**
	 * Built once per action and shared by the text watcher, the row menu and the merge into the
	 * previous row.
	 */
	private val bind = NoteDialogAdapter.BindContent(view, content, adapter, holder)

	private fun contentTextWatcher() = ContentTextWatcher(bind)

	private fun onMenuClick(onPriorityChanged: () -> Unit) = ContentMenuAction(bind, onPriorityChanged)()

	override fun invoke() {

		// Detach this view from the content it was bound to before,
		// unless that content is the one being bound now
		val oldContent = view.content.tag as? Content
		// The old content is cleared only while it still points at this editor, so a content
		// already bound to another row keeps its link.
		if (oldContent != content && oldContent?.editText == view.content)
			oldContent!!.editText = null

		// Set the new content
		content.editText = view.content

		// The next bind of this recycled view reads this tag as oldContent.
		view.content.tag = content

		content.setListenerForRemoteUpdates(adapter, holder)

		view.content.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
				InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
		view.content.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
				InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS

		view.content.setText(content.text)
		if (!content.text.isBlank()) {
			content.applySpansToView(content.spans)
		} else {
			// A blank item in a single-item note gets focus so typing can start at once.
			if (adapter.itemCount == 1) {
				view.content.focus()
			}
		}

		// Dim unchecked list items of priority 0
		val action = {
			if (content.priority == 0 && content.type == 1 && !content.isChecked)
				view.content.alpha = 0.3f
			else
				view.content.alpha = 1f

			view.checked.alpha = view.content.alpha
		}
		// The same lambda is passed to the menu action as onPriorityChanged, so a priority change
		// there runs the dimming again.
		action()

		// Plain text rows (type 0) have no menu handle.
		view.menu.visibility = if (content.type == 0) View.GONE else View.VISIBLE
		view.menu.setOnLongClickListener {
			adapter.noteDialog.touchHelper?.startDrag(holder)
			adapter.activity.feedback("Drag to move item")
			vibrate()
			true
		}
		view.menu.setOnClick({
			onMenuClick(action)
		}, true)

		view.content.run {
			// The watcher stored under R.string.textWatcher is removed first, so the view never
			// holds a watcher tied to the content it showed before.
			val textWatcher = getTag(R.string.textWatcher)
			if (textWatcher != null) removeTextChangedListener(textWatcher as TextWatcher)
			contentTextWatcher()
		}.also {
			view.content.setTag(R.string.textWatcher, it)
			view.content.addTextChangedListener(it)
		}
		view.content.setOnBackspaceAndBeforeTextChanged {
			val adapterPosition = holder.layoutPosition
			val selectionStart = view.content.selectionStart
			val selectionEnd = view.content.selectionEnd
			// Only a caret at 0 with no selection is handled here; returning false lets the editor
			// delete as usual.
			if (selectionStart == selectionEnd && view.content.selectionStart == 0) {
				// Order matters: unindent first, then turn a list item into text, and only a plain
				// unindented item merges upward. For example, a checkbox at indent 2 needs two
				// backspaces to unindent, a third to become text and a fourth to merge.
				if (content.indent > 0) {
					adapter.u.changeIndent(false)
					return@setOnBackspaceAndBeforeTextChanged true
				} else if (content.type != 0) {
					adapter.u.changeItemType(adapterPosition, content, 0, true)
					return@setOnBackspaceAndBeforeTextChanged true
				}
				// Scroll to above view and erase current view content
				if (adapterPosition > 0) {
					val prevHolder = adapter.recyclerView.findViewHolderForLayoutPosition(adapterPosition - 1)
					var oldViewForPos = prevHolder?.itemView
					// Action to execute when view is found: join this text to the item above
					val mergeIntoPrevious = {
						ContentMergeRunnable(NoteDialogAdapter.ContentJoin(bind), Ref.ObjectRef<View?>().apply { element = oldViewForPos }, adapterPosition)()
					}
					// If the row above is off screen, it is scrolled in and looked up again in the
					// callback. The Ref is built when the merge runs, so it holds the view found
					// there.
					if (oldViewForPos == null) {
						adapter.manager.smoothScrollTo(adapter.activity, adapterPosition - 1, ANIM_DURATION) {
							oldViewForPos = adapter.recyclerView.findViewHolderForLayoutPosition(adapterPosition - 1)?.itemView
							mergeIntoPrevious()
						}
					} else
						mergeIntoPrevious()
				}
				// The backspace is consumed even on the first row, where nothing is merged.
				return@setOnBackspaceAndBeforeTextChanged true
			} else
				return@setOnBackspaceAndBeforeTextChanged false
		}
		view.content.setOnFocusChangeListener { _, hasFocus ->
			if (hasFocus)
				return@setOnFocusChangeListener

			// The text is read now, while the editor still shows this content, and saved 100 ms
			// later.
			val text = view.content.text.toString()
			// Save the text after a short delay
			(adapter.activity as MainActivity).handler.postDelayed({
				if (content.editText != null)
					content.setAndSaveTextAndSpans(text)
				else
					NullPointerException("FocusChange: Edit text is null").processCaughtError()

				// The signal is sent after either branch, so a saveNote subscriber fires once the
				// delayed save has been tried.
				adapter.focusChangeObservable.onNext(Unit)
			}, 100)
		}

		// In case an item is newly inserted it requests focus
		if (adapter.itemInserted?.pos == pos) {
			// This runs after the normal text setup, so the inserted text replaces content.text.
			// itemInserted is then cleared so later binds of this position don't focus it again.
			adapter.focus.showKeyboard()
			view.content.focus()
			view.content.setText(adapter.itemInserted!!.text)
			content.text = adapter.itemInserted!!.text.toString()
			adapter.itemInserted = null
		}
	}

}
