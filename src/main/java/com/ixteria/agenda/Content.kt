/*
 * Keeps one note item as editable fields and mirrors them to its stored Realm object. Each layout
 * setter updates its field and then, through save, the object in contentManaged, so a copy with no
 * stored item changes only itself. Text and formatting travel together: setAndSaveTextAndSpans
 * reads Android spans from editText into Span records and replaces the stored ones, while
 * applySpansToView turns records back into spans. Span kinds are the indices 0 to 6 shared by
 * getSpanClass, newSpan and that read loop. The object listener pulls outside changes into the
 * copy while contentManaged is detached, so they are not written back.
 */
package com.ixteria.agenda

import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import java.util.AbstractList

/**
 * One item of a note. The editor works on unmanaged copies whose contentManaged is the stored item;
 * setting type, indent, alignment, isChecked or priority on such a copy writes the stored item too.
 * Text and spans are written by setAndSaveTextAndSpans.
 */
open class Content : RealmObject(), HasDeletableLists {
    @PrimaryKey
    var id: Long = 0
    var text: String = ""
    var type: Int = 0
        set(value) { field = value; save { it.type = value } }
    var indent: Int = 0
        set(value) { field = value; save { it.indent = value } }
    var alignment: Int = 0
        set(value) { field = value; save { it.alignment = value } }
    var isChecked: Boolean = false
        set(value) { field = value; save { it.isChecked = value } }
    var priority: Int = 1
        set(value) { field = value; save { it.priority = value } }
    /**
     * Replaced as a whole rather than edited in place; the stored item gets newly created Span
     * objects with their own ids.
     */
    var spans: RealmList<Span> = RealmList()

    @Ignore
    var contentManaged: Content? = null
    @Ignore
    var editText: MyEditText? = null
    @Ignore
    var tags: MutableMap<Int, Any> = HashMap()
    /**
     * When null, root is this item itself.
     */
    @Ignore
    var list: List<Content>? = null

    /**
     * The nearest unindented item at or above this one in list.
     */
    val root: Content
        get() {
            val l = list ?: return this
            var i = l.indexOf(this)
            // Walks up while indented. With indents [0, 1, 2] and this at 2, i goes 2, 1, 0 and
            // l[0] is returned. The loop stops at 0 even if l[0] is indented. For an item not in
            // the list, i is -1 and this is returned.
            while (i > 0 && l[i].indent > 0) i--
            return if (i == -1) this else l[i]
        }

    class Bullet(val text: String, val hasMargin: Boolean, val margin: Int)

    override fun getDeletableLists(): Array<AbstractList<*>?> = arrayOf(spans)

    /**
     * Does nothing while contentManaged is null, which the listener relies on to update fields
     * without writing back.
     */
    private fun save(set: (Content) -> Unit) {
        val managed = contentManaged ?: return
        executeRealm { set(managed) }
    }

    /**
     * Creates the stored item with the given id at pos of the note's contents.
     */
    fun createManaged(note: Note, pos: Int, id: Long, realm: Realm) {
        val managed = realm.createObject(Content::class.java, id)
        // A position past the end appends: with 3 contents and pos 5 the item goes to 3.
        note.contents.add(pos.coerceAtMost(note.contents.size), managed)
        contentManaged = managed
    }

    fun deleteManaged() {
        val managed = contentManaged ?: return
        // Cleared before deleting, so later setter calls have no deleted object to write to.
        contentManaged = null
        executeRealm { managed.delete() }
    }

    fun tryMove(note: Note, from: Int, to: Int) {
        // Returns without writing when there is no stored item or either index is out of range.
        if (contentManaged == null || from !in note.contents.indices || to !in note.contents.indices) return
        // Removes first, then inserts at to in the shortened list: A, B, C with from 0 and to 2
        // gives B, C, A.
        executeRealm { note.contents.add(to, note.contents.removeAt(from)) }
    }

    /**
     * Rebinds the row when the stored item changes from elsewhere (sync) while it is not being edited.
     */
    fun setListenerForRemoteUpdates(adapter: NoteDialogAdapter, holder: MyHolder) {
        contentManaged?.setObjectListener { changeSet ->
            val managed = contentManaged
            if (changeSet.isDeleted || managed == null || editText?.hasFocus() == true) return@setObjectListener
            if (!changeSet.isAnyFieldChanged("text", "type", "indent", "alignment", "isChecked", "priority", "spans"))
                return@setObjectListener
            // Returns when the copy already matches; spans are compared by count only.
            if (managed.text == text && managed.type == type && managed.indent == indent && managed.alignment == alignment
                    && managed.isChecked == isChecked && managed.priority == priority && managed.spans.size == spans.size)
                return@setObjectListener
            val copy = app.realm.copyFromRealm(managed)
            // Detached so the setters below change only this copy's fields; it is restored after
            // the copy.
            contentManaged = null
            text = copy.text
            type = copy.type
            indent = copy.indent
            alignment = copy.alignment
            isChecked = copy.isChecked
            priority = copy.priority
            spans = copy.spans
            contentManaged = managed
            if (editText != null) adapter.notifyItemChanged(holder.layoutPosition)
        }
    }

    fun applySpansToView(spans: List<Span>) {
        val e = editText?.text ?: return
        for (s in spans) {
            // Skips empty ranges and ranges past the current text, such as end 8 on text of length
            // 5.
            if (s.start < 0 || s.end > e.length || s.start >= s.end) continue
            e.setSpan(newSpan(s.type, s.highlightColor, s.textColor, s.url), s.start, s.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * Keeps text and the spans now shown in editText, and writes both to the stored item.
     */
    fun setAndSaveTextAndSpans(text: String) {
        this.text = text
        val e = editText?.text
        if (e != null) spans = RealmList<Span>().apply {
            // Reads kinds in index order, so the stored spans are grouped by type.
            for (t in 0..6) for (s in e.getSpans(0, e.length, getSpanClass(t))) {
                // The keyboard's composing underline is not formatting.
                if (e.getSpanFlags(s) and Spanned.SPAN_COMPOSING != 0) continue
                add(Span().apply {
                    type = t
                    start = e.getSpanStart(s)
                    end = e.getSpanEnd(s)
                    if (s is BackgroundColorSpan) highlightColor = s.backgroundColor
                    if (s is ForegroundColorSpan) textColor = s.foregroundColor
                    if (s is URLSpan) url = s.url
                })
            }
        }
        // The copy keeps the new text and spans even when there is no stored item.
        val managed = contentManaged ?: return
        executeRealm { realm ->
            managed.text = text
            // Copied before clear, which only unlinks the spans, so the old objects can still be
            // deleted.
            val old = managed.spans.toList()
            managed.spans.clear()
            old.forEach { it.deleteFromRealm() }
            // New ids continue from the largest stored Span id: with 40 the spans get 41, 42 and
            // on. With none stored, numbering starts after milliTime().
            var spanId = (realm.where(Span::class.java).max("id")?.toLong() ?: milliTime()) + 1
            for (s in spans) managed.spans.add(realm.createObject(Span::class.java, spanId++).apply {
                type = s.type
                start = s.start
                end = s.end
                textColor = s.textColor
                highlightColor = s.highlightColor
                url = s.url
            })
        }
    }

    /**
     * Only type 2 gets a bullet, chosen by indent; the margin is 8 for every type.
     */
    fun bullet() = Bullet(if (type == 2) getBulletForIndent(indent) else "", type == 2, 8)

    /**
     * A plain unindented, uncentred paragraph.
     */
    @Suppress("UNUSED_PARAMETER")
    fun isSimpleText(note: Note) = type == 0 && indent == 0 && alignment != 1

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun getSpanClass(type: Int): Class<Any> = when (type) {
            0 -> BoldSpan::class.java
            1 -> ItalicSpan::class.java
            2 -> UnderlineSpan::class.java
            3 -> BackgroundColorSpan::class.java
            4 -> ForegroundColorSpan::class.java
            5 -> StrikethroughSpan::class.java
            6 -> MyLinkSpan::class.java
            else -> throw IllegalArgumentException("Span type $type")
        } as Class<Any>

        /**
         * Kinds 3, 4 and 6 need their colour or link value; a null there throws.
         */
        fun newSpan(type: Int, highlightColor: Int?, textColor: Int?, value: String?): Any = when (type) {
            0 -> BoldSpan()
            1 -> ItalicSpan()
            2 -> UnderlineSpan()
            3 -> BackgroundColorSpan(highlightColor!!)
            4 -> ForegroundColorSpan(textColor!!)
            5 -> StrikethroughSpan()
            6 -> MyLinkSpan(value!!)
            else -> throw IllegalArgumentException("Span type $type")
        }
    }
}
