/*
 * Drives the note editor's RecyclerView on a two-column grid. It shows content rows, which are
 * unmanaged copies of the note's Realm contents, followed by attachment rows. A content bind is
 * either full (number, bullet and editor setup, then ContentBindAction, then a layout pass through
 * ContentLayoutAction) or, for a number or bullet payload, a layout pass only. The inner Helper,
 * exposed as u, holds the edit operations: inserting, removing, retyping, reindenting and moving
 * items, span formatting and saving. It keeps numbered lists current by sending numberPayload to
 * the type 3 rows that follow a change. focusChangeObservable connects a row's focus loss to
 * saveNote, so the note is saved only after that row's text is stored.
 */
package com.ixteria.agenda

import android.net.Uri
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject

/**
 * Rows before contents.size are content and the rest are attachments.
 */
private const val TYPE_CONTENT = 0
private const val TYPE_ATTACHMENT = 1

class NoteDialogAdapter(noteDialog: NoteDialog) : MyAdapter<Any>(noteDialog.act) {

    /**
     * insertItem sets this, and ContentBindAction reads it when the row at pos binds, then focuses
     * that row, puts the text in it and clears it.
     */
    data class ItemInserted(val pos: Int, val text: CharSequence)
    var itemInserted: ItemInserted? = null
    /**
     * Key under which ContentLayoutAction stores a type 3 item's list number in Content.tags, so
     * the next numbered item can continue from it.
     */
    val numberKey = 0
    /**
     * These payloads are compared by identity, so onBindContent can tell a number or bullet
     * refresh from a full rebind.
     */
    val numberPayload = Any()
    val bulletPayload = Any()
    /**
     * ContentBindAction calls showKeyboard on this, so it must be assigned before a newly inserted
     * row binds.
     */
    lateinit var focus: View

    var noteDialog = noteDialog
    var contents = arrayListOf<Content>()
    private var attachments = arrayListOf<Attachment>()
    /**
     * Emits after a row's focus changes; saveNote subscribes to it once.
     */
    val focusChangeObservable = PublishSubject.create<Unit>()!!

    override fun createLayoutManager(): GridLayoutManager {
        return GridLayoutManager(activity, 2)
    }

    init {
        // Each row edits an unmanaged copy made by copyFromRealm, and contentManaged keeps a
        // reference to the managed original.
        contents.addAll(noteDialog.note.contents.map {
            app.realm.copyFromRealm(it)
            .apply { contentManaged = it }
        })
        (manager as GridLayoutManager).setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            // Content rows and a trailing unpaired attachment take the full width
            override fun getSpanSize(position: Int): Int = if ((position <= contents.lastIndex
                || attachments.size % 2 == 1 && position == itemCount - 1)) 2 else 1
        })

    }

    /**
     * For example, 3 contents and 3 attachments give 6 rows. Positions 0 to 2 span both columns, 3
     * and 4 share a row, and 5 spans both columns as the unpaired last one.
     */
    override fun getActualCount(): Int = contents.size + attachments.size

    override fun getLayoutId(): Int = -1

    override fun getLayoutId(position: Int): Int {

        val bit = position and numberKey
        return if (bit == 0) R.layout.note_dialog_adapter else R.layout.note_dialog_adapter_attachment
    }
    override fun getItemViewType(position: Int): Int
        = if (position <= contents.lastIndex) TYPE_CONTENT else TYPE_ATTACHMENT

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // With no item animator, notifyItemChanged rebinds the existing holder without a change
        // animation.
        recyclerView.itemAnimator = null
    }

    /**
     * Runs as an extension on the holder, so `this` passed to the bind actions is the row's
     * holder.
     */
    private fun MyHolder.onBindContent(position: Int, payloads: MutableList<Any>) {
        val r = itemView
        val content = contents[position]

        // The full bind: number, bullet and editor setup, then ContentBindAction.
        val bindContent = run {
            {
                fun updateNumber() {
                    val number = r.findViewById<TextView>(R.id.number)

                    val n = when (content.type) {
                        // Counts the unbroken run of type 3 items just above. For example, if 2
                        // and 3 are type 3 and 1 is not, the item at 4 gets 2 + 1 = 3. Other types
                        // return without touching the number view.
                        3 -> contents.subList(0, position).takeLastWhile { it.type == 3 }.size
                        else -> return
                    } + 1

                    number.text = "$n."

                    // Start padding depends on digit count: 22 dp for 1 to 9, 16 dp for 10 to 99,
                    // and 10 dp from 100 up.
                    number.setPadding(dpToPx(when {
                        n.toString().length == 1 -> 22
                        n.toString().length <= 2 -> 16
                        else -> 10
                    }), 0, 0, 0)
                }

                fun updateBullet() {
                    val bullet = content.bullet()
                    r.findViewById<TextView>(R.id.bullet).text = bullet.text
                    // A recycled view may still carry another item's margin, so it is cleared when
                    // this bullet has none.
                    if (bullet.hasMargin)
                        r.findViewById<TextView>(R.id.bullet).setMarginStartDp(bullet.margin)
                    else r.findViewById<TextView>(R.id.bullet).clearMarginStart()
                }

                fun updateContent() {
                    val c = r.findViewById<MyEditText>(R.id.content)
                    c.setText(content.text)
                    // The focus listener compares this id tag and ignores events once the view
                    // shows another content.
                    c.setTag(R.id.content, content.id)
                    c.setLineSpacing(dpToPx(5).toFloat(), 1f)
                    c.setOnTouchListener({ v, e ->
                        val action = e.actionMasked
                        if (action != MotionEvent.ACTION_UP) false
                        else {
                            // An up-touch with the caret at 0 asks for focus explicitly; returning
                            // false keeps the default touch handling.
                            if (c.selectionStart == 0 && c.selectionEnd == 0) v.requestFocus()
                            false
                        }
                    })

                    c.setOnFocusChangeListener { v, hasFocus ->

                        if ((v.getTag(R.id.content) ?: return@setOnFocusChangeListener) != content.id)
                            return@setOnFocusChangeListener
                        // Losing focus resets both the selection and the saved selection to 0.
                        if (!hasFocus) {
                            c.setSelection(0, 0)
                            c.savedSelectionStart = 0
                            c.savedSelectionEnd = 0
                        }
                        // On focus, the saved selection is restored only if the caret sits at 0,
                        // then cleared so it is used once. insertOrChangeItem nulls it before
                        // requesting focus, which keeps its own caret.
                        if (hasFocus && c.savedSelectionStart != null) {
                            if (c.selectionStart == 0 && c.selectionEnd == 0) {
                                c.setSelection(c.savedSelectionStart!!, c.savedSelectionEnd!!)
                            }
                            c.savedSelectionStart = null
                            c.savedSelectionEnd = null
                        }

                        focusChangeObservable.onNext(Unit)
                    }
                }

                updateNumber()
                updateBullet()
                updateContent()
                // Text, spans, the text watcher (the previous one is removed first), row menu, drag,
                // backspace and saving on focus loss (its focus listener replaces the one above)
                ContentBindAction(r, content, this@NoteDialogAdapter, position, this, payloads)()
            }
        }

        // The layout-only pass. Its Boolean result comes from isSimpleText with all three checks
        // on.
        val updateLayout = run {
            {
                // Returns false only when the content isn't simple text and the view still shows a
                // checked feature: a visible bullet, a visible indent or gravity other than START.
                // Simple text always returns true.
                val isSimpleText = q@{ bullet: Boolean, indent: Boolean, gravity: Boolean ->
                    if (!content.isSimpleText(noteDialog.note) && (
                        bullet && itemView.findViewById<TextView>(R.id.bullet).visibility == View.VISIBLE
                        || indent && itemView.findViewById<View>(R.id.indent).visibility == View.VISIBLE
                        || gravity && itemView.findViewById<MyEditText>(R.id.content).gravity != Gravity.START)) {
                        return@q false
                    }
                    return@q true
                }

                fun updateIndent() {
                    // These early returns only skip this step, because ContentLayoutAction below
                    // sets indent and gravity in every case.
                    if (!isSimpleText(false, true, false)) return
                    u.setIndentWidth(r.findViewById(R.id.indent), dpToPx(32) * content.indent)
                }

                fun updateGravity() {
                    if (!isSimpleText(false, false, true)) return
                    if (content.alignment == 1) {
                        r.findViewById<MyEditText>(R.id.content).gravity = Gravity.CENTER
                    } else r.findViewById<MyEditText>(R.id.content).gravity = Gravity.START
                }

                updateIndent()
                updateGravity()
                // Checkbox, bullet, number and hint by type
                ContentLayoutAction(r, content, this@NoteDialogAdapter, position, this, payloads)()
                // The result of updateLayout() is this full check, which decides at the payload
                // branch whether bindContent() must also run.
                isSimpleText(true, true, true)
            }
        }

        // A number or bullet payload only needs the light update unless it can't handle the item
        (fun() {
            // With no number or bullet payload, this is a full rebind. With one, updateLayout() runs
            // first and bindContent() is skipped when it returns true; when it returns false,
            // bindContent() runs and then updateLayout() runs a second time.
            if ((numberPayload !in payloads && bulletPayload !in payloads) || !updateLayout()) {
                bindContent()
                updateLayout()
            }
        })()
    }

    override fun onBind(h: MyHolder, position: Int, payloads: MutableList<Any>) {
        // Attachment rows are bound as GONE views.
        if (h.itemViewType == TYPE_CONTENT) h.onBindContent(position, payloads)
        else h.itemView.visibility = View.GONE
    }
    override fun onHolderCreated(h: MyHolder) {
        val r = h.itemView
        when (h.itemViewType) {
            TYPE_CONTENT -> {
                // Done once per new holder rather than on every bind: keyboard hookup, effectively
                // unlimited lines and clickable links.
                r.findViewById<MyEditText>(R.id.content).showKeyboard()
                r.findViewById<MyEditText>(R.id.content).maxLines = 1073741823   //just needs to be a sufficiently large number
                r.findViewById<MyEditText>(R.id.content).movementMethod = LinkMovementMethod.getInstance()
            }
        }
    }

    /**
     * The edit operations on the list, reached as adapter.u from the bind actions and the menus.
     */
    inner class Helper {
        val adapter get() = this@NoteDialogAdapter

        fun onStoragePermissionGranted() {
            // Rebinds only the attachment rows, which start at contents.lastIndex + 1.
            if (attachments.isEmpty()) return

            notifyItemRangeChanged(contents.lastIndex + 1, attachments.size)
        }

        /**
         * Each prompt shows a confirm dialog and runs its action with this Helper only from the
         * positive button.
         */
        fun promptRearrange() {
            activity.alert()
                .setTitle("Rearrange")
                .setMessage("Items will be rearranged in the following order: 1. Normal items, 2. Low priority items, 3. Strikethroughed items, 4. Checked items.")
                .setPositiveButton("Rearrange", MyDialogCallback {
                    PromptRearrangeAction(this@Helper)()
                })
                .show()
        }

        fun promptResetPriority() {
            activity.alert()
                .setTitle("Reset Priority")
                .setMessage("This will reset each item's priority to normal.")
                .setPositiveButton("Reset", MyDialogCallback {
                    PromptResetPriorityAction(this@Helper)()
                })
                .show()
        }

        fun promptAddCheckboxes() {
            activity.alert()
                .setTitle("Add Checkboxes")
                .setMessage("This will add a checkbox to each line.")
                .setPositiveButton("OK", MyDialogCallback {
                    PromptAddCheckboxesAction(this@Helper)()
                })
                .show()
        }

        fun promptUncheckAll() {
            activity.alert()
                .setTitle("Uncheck All")
                .setMessage("This will uncheck all the items.")
                .setPositiveButton("Uncheck", MyDialogCallback {
                    PromptUncheckAllAction(this@Helper)()
                })
                .show()
        }

        fun addAttachment(uri: Uri) {
            val attachment = Attachment()
            attachment.contentUri = uri.toString()
            // The image file is saved as soon as it is added; the attachment becomes the last row.
            attachment.filePath = saveImageFromUri(activity, uri)

            attachments.add(attachment)
            notifyItemInserted(itemCount - 1)
        }

        /**
         * Either changes the focused list item to the requested type, or adds text after the
         * focused row, or after the last row when nothing has focus.
         */
        fun insertOrChangeItem(type: Int, insertText: CharSequence = "") {
            val pos = getFocusedPos(manager)

            val focusedText = contents.getOrNull(pos)
            // A focused list item of another type is retyped in place; a plain text row (type 0)
            // never is.
            if (focusedText != null &&
                focusedText.type != 0 &&
                type != focusedText.type) {
                changeItemType(pos, focusedText, type, false)
                return
            }

            var scrollTo = pos
            // -1 means no row has focus.
            if (pos == -1) scrollTo = contents.lastIndex

            var view: View? = manager.findViewByPosition(scrollTo)

            val runAfter: () -> Unit = {
                if (view == null) throw RuntimeException("View does not exist!")

                val properPos = contents.indexOfFirst {it.id == contents[scrollTo].id }
                val r = view!!
                val text = r.findViewById<MyEditText>(R.id.content)

                if (insertText is String || properPos + 1 != contents.size) {
                    text.requestFocus()
                    text.status = MyEditTextStatus.POSITION_SELECTED
                    text.savedSelectionStart = null
                    text.savedSelectionEnd = null
                    if (properPos == contents.lastIndex) text.setSelection(0)
                    insertItem(properPos, insertText, type)

                } else {
                    // Append to the last item instead of adding a new one
                    text.requestFocus()

                    // The caret goes to the end first, so the appended text follows the existing
                    // text and the caret ends after it.
                    text.setSelection(text.text!!.length)
                    text.text!!.append(insertText)
                    text.status = MyEditTextStatus.POSITION_SELECTED
                    text.setSelection(text.text!!.length)

                    text.savedSelectionStart = null
                    text.savedSelectionEnd = null
                }
            }

            // If the row isn't laid out, it is scrolled in and looked up in the callback; runAfter
            // throws if it is still missing.
            if (view == null) smoothScrollTo(manager, activity, scrollTo, ANIM_DURATION, {
                view = manager.findViewByPosition(scrollTo)
                runAfter()
            })
            else runAfter()
        }

        fun insertItem(
            position: Int,
            insertText: CharSequence,
            type: Int
        ) {
            // The target index is one past the given position, and InsertItemRealmBlock reads it
            // from here.
            itemInserted = ItemInserted(position + 1, insertText)

            val content = Content().apply {
                app.realm
                id = milliTime()
                this@apply.type = type
                // The new item takes the indent of the row it follows.
                this@apply.indent = contents[position].indent
                this@apply.text = insertText.toString()
            }

            // The Realm insert runs before the in-memory list and the adapter are updated.
            executeRealm(InsertItemRealmBlock(this, content))

            contents.add(itemInserted!!.pos, content)
            notifyItemInserted(itemInserted!!.pos)

            // For example, inserting at 3 refreshes numbers from 4 on, as long as those rows stay
            // type 3.
            updateNumbers(itemInserted!!.pos + 1)
        }

        fun changeItemType(position: Int, c: Content, type: Int, resetIndent: Boolean) {
            val previousType = c.type

            c.type = type
            if (resetIndent) c.indent = 0

            notifyItemChanged(position)
            // Only a change into or out of type 3 shifts the numbers below, so only then are the
            // following rows refreshed.
            if (previousType == 3 || type == 3)
                updateNumbers(position + 1)
        }

        fun removeItem(position: Int) {
            val content = contents[position]
            // The row leaves the list and the view before its managed copy is deleted. Renumbering
            // starts at position because the next item now sits there.
            contents.removeAt(position)
            notifyItemRemoved(position)

            updateNumbers(position)

            content.deleteManaged()
        }

        fun updateNumbers(position: Int) {
            // Sends numberPayload to each consecutive type 3 row from position on and stops at the
            // first other type. For example, with types [3, 3, 0, 3], calling it at 0 refreshes
            // rows 0 and 1. A start past lastIndex does nothing.
            for (i in position..contents.lastIndex) {
                if (contents[i].type == 3) {
                    notifyItemChanged(i, numberPayload)
                } else break
            }
        }

        fun setIndentWidth(indentView: View, width: Int) {
            // A width of 0 hides the view instead of sizing it to zero.
            if (width == 0) indentView.visibility = View.GONE
            else {
                indentView.visibility = View.VISIBLE
                setWidthPx(indentView, width)
            }
        }

        fun swapItems(fromPos: Int, toPos: Int) {
            // The list moves first, then the content records the move against the note. Both ends
            // are renumbered, since either can sit inside a numbered run.
            move(contents, fromPos, toPos)
            contents[toPos].tryMove(noteDialog.note, fromPos, toPos)
            updateNumbers(fromPos)
            updateNumbers(toPos)
        }

        fun changeIndent(increase: Boolean) {
            val pos = getFocusedPos(manager)
            if (pos == -1) return

            val r = manager.findViewByPosition(pos)!!
            val content = contents[pos]
            // Centering is cleared before the limit check below, so it is cleared even when the
            // indent doesn't change.
            if (content.alignment == 1)
                content.alignment = 0

            if (increase) {
                // Indent stays within 0 to 7; a step past either end returns without redrawing.
                if (content.indent == 7) return
                content.indent++
            } else {
                if (content.indent == 0) return
                content.indent--
            }

            if (pos > 0) {
                val previous = lastOrNull(contents, pos - 1) {
                    it.type != 0 && it.type != content.type
                }
                // If lastOrNull finds a list item above with a different list type, this row
                // switches to that type.
                if (previous != null && previous.type != 0 && previous.type != content.type)
                    changeItemType(pos, content, previous.type, false)
            }

            // The indent view is resized directly, and bulletPayload triggers the layout-only
            // rebind for the bullet.
            setIndentWidth(r.findViewById(R.id.indent), dpToPx(32) * content.indent)

            notifyItemChanged(pos, bulletPayload)
            updateNumbers(pos)
        }

        fun toggleCenterAndInitIndentView() {
            val pos = getFocusedPos(manager)
            if (pos == -1) return

            val content = contents[pos]
            if (content.type != 0) {
                // Only plain text rows (type 0) can be centered.
                feedback(activity, "Lists cannot be centered"); return
            }

            val r = manager.findViewByPosition(pos)!!
            val container = r.findViewById<ConstraintLayout>(R.id.mainLayout)
            content.alignment = if (content.alignment == 1) 0 else 1

            container.findViewById<MyEditText>(R.id.content).gravity = if (content.alignment == 1) Gravity.CENTER else Gravity.START

            // A centered row shows no indent. Uncentering restores it from content.indent, which
            // is left as it was.
            setIndentWidth(container.findViewById(R.id.indent), if (content.alignment == 1) 0 else content.indent * dpToPx(32))
        }

        /**
         * Toggles a span of spanType on the focused editor. With no selection, the range is the
         * caret's whole line or the word around the caret.
         */
        fun insertSpan(
            spanType: Int,
            wholeLine: Boolean = true,
            highlightColor: Int? = null,
            textColor: Int? = null,
            value: String? = null
        ) {
            val pos = getFocusedPos(manager)
            if (pos == -1) return

            val r = manager.findViewByPosition(pos)!!
            val c = r.findViewById<MyEditText>(R.id.content)

            val text = c.text

            if (text.isBlank()) return
            val left = c.selectionStart
            val right = c.selectionEnd

            val start: Int
            val end: Int

            when {
                wholeLine && !c.hasSelection() -> {
                    // For example, with text "ab\ncd" and the caret at 4, the newline at 2 gives
                    // start 3, and no later newline gives end 5, which is "cd".
                    val prevNewLine = text.lastIndexOf('\n', left, true)
                    start = if (prevNewLine == -1) 0 else prevNewLine + 1
                    end =
                        if (left > text.lastIndex) text.length
                        else text.indexOf('\n', right, false).let {
                            if (it == -1) text.length else it
                        }
                }
                !c.hasSelection() -> {
                    // For example, with "hello world" and the caret at 8, the space at 5 gives
                    // start 6, and no later whitespace gives end 11, which is "world".
                    start = text.subSequence(0, left).indexOfLast { it.isWhitespace() }.let {
                        when (it) {
                            -1 -> 0
                            else -> it + 1
                        }
                    }
                    end = if (left > text.lastIndex) text.length else text.subSequence(left, text.length).indexOfFirst { it.isWhitespace() }.let {
                        if (it == -1) text.length else it + left
                    }
                }
                else -> {
                    start = left
                    end = right
                }
            }

            // An empty range, such as a caret between two spaces, does nothing.
            if (start >= end) return
            // Only the first overlapping span of that class is examined.
            val span = text.getSpans(start, end, Content.getSpanClass(spanType)).firstOrNull()
            if (span != null) {
                text.removeSpan(span)
                // Bold, italic, underline and strikethrough just toggle off. A color span is
                // replaced when the new color differs, so applying the same color again removes
                // it.
                val doesNotHaveSameSpan: Boolean = when (spanType) {
                    3 -> (span as BackgroundColorSpan).backgroundColor != highlightColor
                    4 -> (span as ForegroundColorSpan).foregroundColor != textColor
                    else -> false
                }

                if (doesNotHaveSameSpan) text.setSpan(Content.newSpan(spanType, highlightColor, textColor, value), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            else {
                val s = text.subSequence(start, end)
                // A range of only whitespace gets no new span.
                if (s.isBlank()) return
                text.setSpan(Content.newSpan(spanType, highlightColor, textColor, value), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        /**
         * Span type codes used here: 0 bold, 1 italic, 2 underline, 3 highlight, 4 text color, 5
         * strikethrough.
         */
        fun textColor(wholeLine: Boolean) {
            insertSpan(4, wholeLine, textColor = App.textColorSpan)
        }

        fun highlight(wholeLine: Boolean) {
            insertSpan(3, wholeLine, highlightColor = App.highlightColor)
        }

        fun bold(wholeLine: Boolean) {
            insertSpan(0, wholeLine)
        }

        fun italic(wholeLine: Boolean) {
            insertSpan(1, wholeLine)
        }

        fun underline(wholeLine: Boolean) {
            insertSpan(2, wholeLine)
        }

        fun strikethrough(wholeLine: Boolean) {
            insertSpan(5, wholeLine)
        }


        fun isBlank(): Boolean {
            // The note counts as blank when there are no attachments and every content text trims
            // to empty.
            return !(attachments.any() || contents.any { it.text.trim().isNotBlank() })
        }

        /**
         * When an editor has focus, clearing it starts that row's delayed save and its
         * focusChangeObservable signal. The one-shot subscription then disposes itself and saves,
         * so the note is saved after the row's text. Otherwise it saves at once.
         */
        fun saveNote() {
            val save = {
                NoteSaveAction(this)()
            }

            val focused = recyclerView.findFocus()
            if (focused is MyEditText) {
                var disposable: io.reactivex.disposables.Disposable? = null
                // Save once the focused editor has finished losing focus
                disposable = focusChangeObservable.subscribe(Consumer<Unit> {
                    disposable!!.dispose()
                    save()
                })

                focused.clearFocus()
            } else save()

        }
    }

    /**
     * The single Helper instance that the bind actions call as adapter.u.
     */
    val u = Helper()

    /**
     * A bound content row, as its text watcher and row menu see it.
     */
    class BindContent(val itemView: View, val item: Content, val adapter: NoteDialogAdapter, val holder: MyHolder)

    /**
     * The row whose text joins the row above when backspace is pressed at its start.
     */
    class ContentJoin(val bind: BindContent)
}
