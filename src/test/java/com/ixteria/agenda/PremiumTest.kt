/*
 * Tests the paid features: the Premium and Tips screens opened from the drawer, buying through
 * BillingClient, and the free limits on groups, pinned notes, coloured notes and note formatting.
 * A purchase is set by adding to BillingClient.OWNED_PURCHASES before an activity starts. cleanUp
 * empties that list so no later test runs as paid. Notes go straight into Realm through saveNotes,
 * while groups are made through the overflow item and its dialog, via createGroup.
 */
package com.ixteria.agenda

import android.app.Dialog
import android.support.v7.app.AlertDialog
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 9: tips, premium and the free limits. */
@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    @After
    fun cleanUp() {
        BillingClient.OWNED_PURCHASES.clear()
        deleteNotesAndGroups()
    }

    @Test
    fun buyStaysFreeAndTheEleventhGroupIsRefused() {
        val act = startMain()
        openDrawerEntry(act, "Premium")
        later()
        val list = act.supportFragmentManager.fragments.filterIsInstance<PremiumDialog>().single()
            .view!!.findViewById<RecyclerView>(R.id.list)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        // Pressing buy on the first row only starts the purchase; the user stays unpaid.
        first.findViewById<Button>(R.id.buy).performClick()
        later()
        assertEquals("Processing purchase ..", lastToast())
        assertFalse(isPremium()!!)

        // Ten groups are allowed. The eleventh is refused with limitMsg, so createGroup finds no
        // new dialog and returns.
        repeat(10) { createGroup(act, "Limit group $it") }
        assertEquals(10L, app.realm.where(Group::class.java).count())
        createGroup(act, "Eleventh")
        assertEquals(limitMsg, lastToast())
        assertEquals(10L, app.realm.where(Group::class.java).count())
    }

    @Test
    fun premiumListShowsItsSectionsAndTipsTheirTitles() {
        val act = startMain()
        openDrawerEntry(act, "Premium")
        later()
        val premium = act.supportFragmentManager.fragments.filterIsInstance<PremiumDialog>().single()
        val list = premium.view!!.findViewById<RecyclerView>(R.id.list)
        // one row recycled through every position, as scrolling does
        val row = holder(list, 0)
        // A header shows only on rows that start a section, so the visible headers name the
        // sections in order.
        val headers = (0 until list.adapter!!.itemCount).mapNotNull { pos ->
            bind(list, pos, row).findViewById<TextView>(R.id.header).takeIf { it.visibility == View.VISIBLE }?.text?.toString() }
        assertEquals(listOf("Free", "Premium", "Soon"), headers)
        // Position 0 is rebound onto the holder that every later position used. This checks that
        // binding makes these views visible again instead of keeping whatever state the last
        // position left.
        bind(list, 0, row)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE), listOf(R.id.listHeader, R.id.buy, R.id.header)
            .map { row.itemView.findViewById<View>(it).visibility })
        premium.dismiss(); later()

        openDrawerEntry(act, "Tips")
        later()
        val tipsList = act.supportFragmentManager.fragments.filterIsInstance<TipsDialog>().single()
            .view!!.findViewById<RecyclerView>(R.id.list)
        val tip = bind(tipsList, 2).findViewById<TextView>(R.id.content)
        val text = tip.text as Spanned
        // The tip's first character carries a blue colour span, and its bold span covers exactly
        // "Cross-platform.".
        assertEquals(app.getColor(R.color.blue), text.getSpans(0, 1, ForegroundColorSpan::class.java).single().foregroundColor)
        assertEquals("Cross-platform.", text.substring(text.getSpanStart(text.getSpans(0, 1, BoldSpan::class.java)[0]), text.getSpanEnd(text.getSpans(0, 1, BoldSpan::class.java)[0])))

        // feedback rows: email, then the store page; with nothing to handle them, the app says so
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // With checkActivities on, Robolectric throws from startActivity when no activity matches.
        // Each click below therefore ends in the app's not-found toast.
        val email = bind(tipsList, 0).findViewById<TextView>(R.id.content)
        (email.text as Spanned).getSpans(0, email.text.length, ClickableSpan::class.java).single().onClick(email)
        assertEquals("No email app found", lastToast())
        val store = bind(tipsList, 1).findViewById<TextView>(R.id.content)
        (store.text as Spanned).getSpans(0, store.text.length, ClickableSpan::class.java).single().onClick(store)
        assertEquals("Playstore not found", lastToast())
    }

    @Test
    fun pinAndColourLimitsCountOnlyOpenNotes() {
        val act = startMain()
        later()
        // Nine open pinned notes plus one done and one trashed stay under the limit, because done
        // and trashed notes aren't counted. The tenth open pinned note makes exceedsPinLimit true.
        saveNotes(9) { it.isPinned = true }
        saveNotes(1) { it.isPinned = true; it.isDone = true }
        saveNotes(1) { it.isPinned = true; it.isTrashed = true }
        assertFalse(exceedsPinLimit(act))
        saveNotes(1) { it.isPinned = true }
        // Clears earlier toasts so lastToast can only return the toast shown by this check.
        ShadowToast.reset()
        assertTrue(exceedsPinLimit(act))
        assertEquals(limitMsg, lastToast())

        saveNotes(10) { it.color = 0xff0000 }
        val coloured = app.realm.where(Note::class.java).isNotNull("color").findFirst()
        // With ten coloured notes, colouring a new note or passing null counts as adding one more
        // coloured note.
        assertTrue(exceedsColorLimit(act, Note()))
        assertTrue(exceedsColorLimit(act, null))
        // recolouring a note that already has a colour is no new coloured note
        assertFalse(exceedsColorLimit(act, coloured))
    }

    @Test
    fun tryPurchaseSetsUpBillingFirstAndAPaidUserIsNotLimited() {
        val act = startMain()
        later()
        act.initBilling()
        // Called before billing setup has finished, tryPurchase only shows the refresh toast.
        // After later(), the second call starts the purchase.
        act.tryPurchase()
        assertEquals("Refreshing Google Play. Please check after few seconds", lastToast())
        later()
        act.tryPurchase()
        assertEquals("Processing purchase ..", lastToast())
        later()
        assertFalse(isPremium()!!)

        BillingClient.OWNED_PURCHASES.add(Purchase("onekeep.premium"))
        // An activity started after the purchase is added runs as paid.
        val paid = startMain()
        later()
        assertTrue(isPremium()!!)
        paid.tryPurchase()
        assertEquals("You are already subscribed to the premium version", lastToast())
        // These counts are well past the free ones: ten notes both pinned and coloured, plus ten
        // more groups. None of them hits a limit for the paid user.
        saveNotes(10) { it.isPinned = true; it.color = 1 }
        app.realm.executeTransaction { r -> (1..10).forEach { r.createObject(Group::class.java, 500L + it) } }
        assertFalse(exceedsGroupLimit(paid) || exceedsPinLimit(paid) || exceedsColorLimit(paid, null))
        // Eleven content items of type 2 or type 3, and below, eleven items with one span each,
        // are not limited once the user has paid.
        assertFalse(paid.exceedsBulletLimit(noteOf(11, 2)) || paid.exceedsNumberLimit(noteOf(11, 3)))
        assertFalse(paid.exceedsFormattingLimit(noteOf(11, 0, spans = 1)))
    }

    /**
     * Note ids start here and grow with every save, so repeated saveNotes calls never reuse a
     * primary key.
     */
    private var nextId = 1000L

    /**
     * All n notes are made in one transaction. Each gets its creation and change dates set to now
     * before set runs on it.
     */
    private fun saveNotes(n: Int, set: (Note) -> Unit) = app.realm.executeTransaction { r ->
        repeat(n) { set(r.createObject(Note::class.java, nextId++).apply { dateCreated = java.util.Date(); dateModified = dateCreated }) }
    }

    /**
     * Builds an unmanaged Note outside Realm with items contents of the given type, each holding
     * spans empty spans.
     */
    private fun noteOf(items: Int, type: Int, spans: Int = 0) = Note().apply {
        repeat(items) { contents.add(Content().apply { this.type = type; repeat(spans) { this.spans.add(Span()) } }) }
    }

    /**
     * The cast lets createViewHolder and bindViewHolder be called with any ViewHolder.
     */
    @Suppress("UNCHECKED_CAST")
    private fun adapter(list: RecyclerView) = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>

    /**
     * Creates a holder of the view type used at position pos, without adding it to the list.
     */
    private fun holder(list: RecyclerView, pos: Int) = adapter(list).createViewHolder(list, adapter(list).getItemViewType(pos))

    /**
     * Binds position pos onto holder, a fresh one by default, and returns its item view.
     */
    private fun bind(list: RecyclerView, pos: Int, holder: RecyclerView.ViewHolder = holder(list, pos)): View {
        adapter(list).bindViewHolder(holder, pos)
        return holder.itemView
    }

    private fun createGroup(act: MainActivity, name: String) {
        // The dialog shown before the click, used to tell whether the menu item opened a new one.
        val before = ShadowDialog.getLatestDialog()
        act.onOverflowItemClicked(menuItem(act, R.menu.notes_page, R.id.createGroup))
        val dialog = ShadowDialog.getLatestDialog()
        // No new dialog means the group was refused, so there is nothing to fill in.
        if (dialog === before) return
        dialog.findViewById<EditText>(R.id.input).setText(name)
        (dialog as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        later()
    }

    /**
     * Inflates the menu into a throwaway PopupMenu to get a real MenuItem with this id for
     * onOverflowItemClicked.
     */
    private fun menuItem(act: MainActivity, menu: Int, id: Int) =
        PopupMenu(act, View(act)).apply { inflate(menu) }.menu.findItem(id)
}
