/*
 * Opens a note row's overflow menu and carries out the chosen action. exIds and inIds come from
 * the adapter and go to showMenu with the menu resource and a callback. The callback logs the
 * selected title, then starts a share chooser, copies text, opens a dialog, or runs an
 * asynchronous Realm write on the note.
 */
package com.ixteria.agenda

import android.content.Intent
import android.support.v7.widget.AppCompatImageButton
import android.view.View
import java.util.Date

internal class NoteItemMenuClickListener(private val itemView: View, private val item: MyRealmObject, private val adapter: NoteAdapter, private val pos: Int, private val payloads: List<Any>?, private val holder: MyHolder) : View.OnClickListener {
	override fun onClick(v: View) {
		val exIds = adapter.u.getExIds(item as Note)
		val inIds = adapter.u.getInIds(true)


		showMenu(itemView.findViewById<AppCompatImageButton>(R.id.menu), R.menu.note_item, { menuItem ->

			logEvent("Note item menu", menuItem.title)

			// Asynchronous writes look up the note again by this id inside the realm they receive.
			val id = item.id
			when (menuItem.itemId) {
				R.id.send -> with(Intent()) {
					action = Intent.ACTION_SEND
					type = "text/plain"
					putExtra(Intent.EXTRA_TEXT, item.fullText)
					adapter.activity.startActivity(Intent.createChooser(this, "Send to"))
				}
				R.id.info -> adapter.activity.showNoteInfo(item)
				R.id.copy -> {
					copyToClipboard(item.fullText)
					adapter.activity.feedback("Copied note to clipboard")
				}
				R.id.noteColor -> {
					// return@showMenu exits only the callback, so going over the color limit skips
					// the batch update.
					if (adapter.activity.exceedsColorLimit(item as Note)) return@showMenu

					adapter.u.batchNoteColor(listOf(id), item.color)
				}
				R.id.remind -> adapter.activity.showReminderDialog(item)
				// Undone clears dateDone and done stamps it with the current time, so the date
				// tracks isDone.
				R.id.undone -> executeRealmAsync { realm ->
					with(realm.getNote(id)) {
						isDone = false
						dateDone = null
					}
				}
				R.id.done -> executeRealmAsync { realm ->
					with(realm.getNote(id)) {
						isDone = true
						dateDone = Date()
					}
				}
				R.id.pin -> {
					// As with colors, going over the pin limit skips the write.
					if (adapter.activity.exceedsPinLimit()) return@showMenu

					executeRealmAsync { realm -> realm.getNote(id).isPinned = true }
				}
				R.id.unpin -> executeRealmAsync { realm -> realm.getNote(id).isPinned = false }
				R.id.restore -> executeRealmAsync { realm ->
					with(realm.getNote(id)) {
						isTrashed = false
						dateTrashed = null
					}
				}
				R.id.trash -> executeRealmAsync { realm ->
					with(realm.getNote(id)) {
						isTrashed = true
						dateTrashed = Date()
					}
				}
				// Permanent deletion runs only after the alert's Delete button is pressed.
				R.id.delete -> adapter.activity.alert()
						.setTitle("Delete Forever")
						.setMessage("This will permanently delete the note!")
						.setPositiveButton("Delete") { _, _ -> executeRealmAsync { realm -> realm.getNote(id).delete() } }
						.show()
			}
		}, exIds, inIds)
	}
}
