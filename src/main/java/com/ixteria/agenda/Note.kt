/*
 * Note is a Realm-stored entry that holds ordered content blocks, attachments and back-linked
 * tasks, and turns them into text. getSummary walks only the top-level blocks to build a short
 * styled preview. It limits how many blocks and characters it shows, adds bullet, number or
 * check-icon prefixes, styles the first block and appends a due-date line. getFullText renders
 * every block as plain text with checkbox markers, numbering and tab indentation. The extension
 * properties at the end expose the title, summary and full-text getters as properties.
 */
package com.ixteria.agenda

import android.graphics.PorterDuff
import android.text.Layout
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.AlignmentSpan
import android.text.style.DrawableMarginSpan
import android.text.style.ForegroundColorSpan

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

import java.util.AbstractList
import java.util.Date

import org.joda.time.DateTime
import org.joda.time.Days

open class Note : RealmObject(), HasDeletableLists, MyRealmObject {
    @PrimaryKey
    override var id: Long = 0
    var isPinned = false
    var isTrashed = false
    var dateTrashed: Date? = null
    var color: Int? = null
    var dateDone: Date? = null
    lateinit var dateCreated: Date
    lateinit var dateModified: Date
    var dueDate: Date? = null
    var dueTime: Double = 0.0
    var group: Group? = null
    var isDone = false
    @Required
    var accessDates: String
    var contents: RealmList<Content>
    var attachments: RealmList<Attachment>
    /**
     * Realm fills this from every Task whose note field points here; the field itself starts as
     * null.
     */
    @LinkingObjects("note")
    val tasks: RealmResults<Task>? = null
    var isChecklist: Boolean = false

    init {
        accessDates = ""
        contents = RealmList<Content>()
        attachments = RealmList<Attachment>()
    }

    override fun getDeletableLists(): Array<AbstractList<*>?> {
        // tasks!! throws if the backlink is still null.
        return arrayOf<AbstractList<*>?>(contents, attachments, tasks!!)
    }

    /**
     * The title is the first block's text up to its first newline, so "Shop\nmilk" gives "Shop";
     * with no blocks it is "".
     */
    fun getTitle(): String = if (contents.isEmpty()) "" else contents.first()!!.text.substringBefore("\n")

    fun getSummary(): CharSequence {

        if (contents.isEmpty()) return ""

        var summary = SpannableStringBuilder()
        val leading = dpToPx(8)
        // Restarts at 1 when a top-level block that is not type 3 appears; only top-level type 3
        // blocks advance it.
        var orderedListCount = 1
        // counts only the top-level contents already added to the summary
        var contentIndex = 0
        var summaryLength = 0

        for (content in contents) {

            // limit the length of the summary or number per contents
            if (contentIndex == 7 || summaryLength > 400) {
                val moreItems = if (contents.size - contentIndex > 0) "${(contents.size - contentIndex).pluralize("item")} more " else ""
                summary.append("\n$moreItems...")
                break
            }

            // type 3 is a numbered list item
            if ((content.type != 3 && content.indent == 0)) {
                orderedListCount = 1
            }

            // Indented blocks are left out of the summary entirely and do not count toward
            // contentIndex.
            if (content.indent == 0) {

                // Heading and centering styles apply only when the first shown block is type 0. H1
                // needs a type 6 span starting at 0, and H2 needs a type 0 span starting at 0.
                var isH1 = contentIndex == 0 && content.type == 0 && content.spans.any { it.type == 6 && it.start == 0 }
                var isH2 = contentIndex == 0 && content.type == 0 && content.spans.any { it.type == 0 && it.start == 0 }
                var isCenter = contentIndex == 0 && content.type == 0 && content.alignment == 1
                // trim the text up till the 3rd line, or first 100 characters
                val newLinePos = content.text.indexOfNthOccurrence('\n', 3)
                val subContent = if (newLinePos > -1) content.text.substring(0, newLinePos) + "\n..."
                        else if (content.text.length > 100) content.text.substring(0, 99) + "..."
                        else content.text

                // Only trimmed text counts here, not prefixes, and the 400 limit is tested before
                // the next block, so one block can push the total past it.
                summaryLength += subContent.length

                var checkIcon: DrawableMarginSpan? = null
                if (content.type == 1) {
                    val drawable = drawableRes(if (content.isChecked) R.drawable.ic_checked_small_padded else R.drawable.ic_unchecked_small_padded)
                    // Context.getColor needs API 23; older versions read the color through
                    // resources.
                    drawable.setColorFilter(if (android.os.Build.VERSION.SDK_INT >= 23) app.getColor(R.color.colorIconDark) else app.resources.getColor(R.color.colorIconDark),
                            PorterDuff.Mode.SRC_ATOP)
                    checkIcon = DrawableMarginSpan(drawable, leading)
                }
                // Bullets become "•  text" and numbered items "3.  text", with two spaces after
                // the marker.
                val contentSpan = SpannableString(
                        (when (content.type) {
                            2 -> "•"
                            3 -> "$orderedListCount."
                            else -> ""
                        }) + (if (content.type == 2 || content.type == 3) "  " else "")
                                + subContent.cleanUpWhiteSpaces())


                if (isH1) contentSpan.setSpan(ForegroundColorSpan(if (android.os.Build.VERSION.SDK_INT >= 23) app.getColor(R.color.blue) else app.resources.getColor(R.color.blue)))
                if (isH2) {
                    // Bold covers only the first line of the span, including any prefix.
                    var pos = contentSpan.indexOf('\n')
                    if (pos == -1) pos = contentSpan.length
                    contentSpan.setSpan(BoldSpan(), 0, pos, 0)
                }
                if (isCenter) contentSpan.setSpan(AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER))

                if (content.type == 3) orderedListCount++
                if (checkIcon != null) contentSpan.setSpan(checkIcon, 0, contentSpan.length, 0)

                // A newline goes only between blocks, so there is none before the first.
                if (contentIndex > 0) summary.append("\n")
                summary.append(contentSpan)
                contentIndex++
            }
        }

        if (dueDate != null) {
            // A past date adds no suffix, 0 adds Today, 1 adds Tomorrow and 3 adds " (3 days)".
            val daysLeft = Days.daysBetween(today(), DateTime(dueDate)).days
            val dueDateSummary = SpannableString("Due on ${DateTime(dueDate).toString("MMM d, yyyy")}" +
                    (when {
                        daysLeft < 0 -> ""
                        daysLeft == 0 -> " (Today)"
                        daysLeft == 1 -> " (Tomorrow)"
                        else -> " (${daysLeft} days)"
                    }))
            dueDateSummary.setSpan(ForegroundColorSpan(if (android.os.Build.VERSION.SDK_INT >= 23) app.getColor(R.color.green) else app.resources.getColor(R.color.green)))
            dueDateSummary.setSpan(AbsoluteSizeSpan(dimenResPx(R.dimen.fontSmall)))
            summary.append("\n")
            summary.append(dueDateSummary)
        }

        return summary
    }

    /**
     * Runs the three callbacks in order, then sets dateModified and group.
     */
    fun init(dateCreated: () -> Unit, dateModified: Date, dateDone: () -> Unit, dateTrashed: () -> Unit, group: Group?) {
        dateCreated()
        dateDone()
        dateTrashed()
        this.dateModified = dateModified
        this.group = group
    }

    fun getFullText(): String {

        var orderedListCount = 1
        return contents.joinToString(separator = "\n") { content ->
            var contentText = ""
            // Same reset rule as the summary, but here an indented type 3 block also advances the
            // shared counter.
            if (content.type != 3 && content.indent == 0) orderedListCount = 1
            when (content.type) {
                0 -> contentText = content.text
                1 -> contentText = "${if (content.isChecked) "[X]" else "[]"} ${content.text}"
                2 -> contentText = "•" + " " + content.text
                3 -> {
                    contentText = orderedListCount.toString() + ". " + content.text
                    orderedListCount++
                }
            }

            // Each indent level adds one leading tab, so indent 2 gives "\t\t" before the text.
            val indent = content.indent
            (1..indent).forEach { contentText = "\t" + contentText }

            contentText
        }
    }

    override fun toString(): String {
        return getTitle()
    }
}

/**
 * These properties delegate to the getters, so each read recomputes the value.
 */
val Note.title: String get() = getTitle()
val Note.summary: CharSequence get() = getSummary()
val Note.fullText: String get() = getFullText()
