/*
 * Tracks whether the user holds the premium subscription and enforces the free-tier limits. The
 * premium flag is cached in memory and stored in preferences under "isPremium", and isPremium()
 * reads it lazily. initBilling builds the billing client and connects it; once setup succeeds it
 * sets billingOn and calls queryPurchases, which updates the flag from the account's
 * subscriptions. tryPurchase needs billingOn, and its outcome comes back through onPurchaseResult.
 * Each limit check returns false for premium users and otherwise shows limitMsg once its threshold
 * of 10 is reached.
 */
package com.ixteria.agenda

import android.app.Activity
import android.support.v4.app.FragmentActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Matched against purchases in queryPurchases and onPurchaseResult, and requested in tryPurchase.
 */
private const val PREMIUM_SKU = "onekeep.premium"
private var _billing : BillingClient? = null
/**
 * Asserts non-null, so initBilling must have run before any code reads billing.
 */
private val billing : BillingClient
    get() = _billing!!
/**
 * Null means the value has not yet been read from preferences.
 */
private var isPremium : Boolean? = null
/**
 * True only between a successful setup and a disconnection.
 */
private var billingOn = false
const val limitMsg = "Free limit exceeded. Please check the premium section."

fun isPremium() : Boolean? {
    // Takes precedence over both the cached and the stored value, and leaves the cache untouched.
    if(forceNonPremium) return false

    if(isPremium == null)
        // Defaults to false when the key has never been written.
        isPremium = app.pref.getBoolean("isPremium", false)

    return isPremium!!
}

fun setPremium(isPro : Boolean?){
    isPremium = isPro
    // Stored so the next process start reads the value back in isPremium().
    app.pref.edit().putBoolean("isPremium", isPremium!!).apply()
}

fun Activity.initBilling(){
    // Cleared before the new client is built, so tryPurchase waits until this client's setup has
    // finished.
    billingOn = false

    _billing = BillingClient.newBuilder(this)
        .setListener(object : com.android.billingclient.api.PurchasesUpdatedListener {
            override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
                // Captures the activity that started billing, so purchase messages are shown on
                // it.
                onPurchaseResult(responseCode, purchases, this@initBilling)
            }
        })
        .build()
    billing.startConnection(object : BillingClientStateListener {
        override fun onBillingServiceDisconnected() {
            billingOn = false
        }

        override fun onBillingSetupFinished(resultCode: Int) {
            // 0: setup succeeded
            if (resultCode == 0) {
                billingOn = true
                // Queried right after connecting so the stored flag follows the account's current
                // subscriptions.
                queryPurchases()
            }
        }
    })
}

fun Activity.queryPurchases(){
    // Synchronous query of subscriptions, where response code 0 means success.
    val purchasesResult = billing.queryPurchases("subs")
    if(purchasesResult.responseCode == 0 && purchasesResult.purchasesList != null){
        val purchases = purchasesResult.purchasesList
        // An empty list gives false, so premium is turned off when the SKU is absent.
        setPremium(purchases.any {it.sku == PREMIUM_SKU })
    }

    // This result arrives later and, whenever it succeeds, replaces the value set just above.
    billing.queryPurchaseHistoryAsync("subs") { responseCode, purchases ->
        if (responseCode == 0 && purchases != null) {
            setPremium(purchases.any {it.sku == PREMIUM_SKU })
        }
    }
}

/**
 * Returns true when the caller should block the feature, and shows the message only in that case.
 */
fun FragmentActivity.isNotPremium() : Boolean {
    val c = isPremium()!!
    if(!c)
        feedback("This is a premium feature.")
    return !isPremium()!!
}

fun FragmentActivity.exceedsGroupLimit() : Boolean{

    if(isPremium()!!)
        return false

    // Counts every Group, so 9 existing groups returns false and 10 returns true, which blocks an
    // 11th.
    val c = app.realm.where(Group::class.java).count() >= 10
    if(c)
        feedback(limitMsg)

    return c
}

fun FragmentActivity.exceedsPinLimit() : Boolean{

    if(isPremium()!!)
        return false

    // Only pinned notes that are neither done nor trashed count toward the limit.
    val c = app.realm.where(Note::class.java)
        .equalTo("isDone", false)
        .equalTo("isTrashed", false)
        .equalTo("isPinned", true)
        .count() >= 10

    if(c)
        feedback(limitMsg)

    return c
}

fun FragmentActivity.exceedsColorLimit(note : Note?) : Boolean{

    if(isPremium()!!)
        return false

    // A note that already has a color is never blocked, so recoloring it is allowed. A null or
    // uncolored note is checked against the count of active colored notes.
    val c = if(note?.color == null){
        app.realm.where(Note::class.java)
            .equalTo("isDone", false)
            .equalTo("isTrashed", false)
            .isNotNull("color")
            .count() >= 10
    }else false

    if(c)
        feedback(limitMsg)

    return c
}

fun FragmentActivity.exceedsBulletLimit(note : Note) : Boolean{

    if(isPremium()!!)
        return false

    // content type 2: bullet item
    val c = note.contents.any(10) {it.type == 2}
    if(c)
        feedback(limitMsg)

    return c
}

fun FragmentActivity.exceedsNumberLimit(note : Note) : Boolean{

    if(isPremium()!!)
        return false

    // content type 3: number item
    val c = note.contents.any(10) {it.type == 3}
    if(c)
        feedback(limitMsg)

    return c
}

fun FragmentActivity.exceedsFormattingLimit(note : Note) : Boolean{

    if(isPremium()!!)
        return false

    // Adds up the spans across all contents, so three items with 4, 3 and 3 spans reach 10 and are
    // blocked.
    val c = note.contents.sumBy { it.spans.size} >= 10
    if(c)
        feedback(limitMsg)

    return c
}

fun Activity.tryPurchase() {

    if(isPremium()!!){
        feedback("You are already subscribed to the premium version")
        return
    }

    if(!billingOn){
        // Reconnects and returns. The user must try again after onBillingSetupFinished has set
        // billingOn.
        initBilling()
        logEvent("Premium", "Error: billing not on" as CharSequence)
        warn("Refreshing Google Play. Please check after few seconds")
        return
    }

    feedback("Processing purchase ..")

    // -2: feature not supported
    if(-2 == billing.isFeatureSupported("subscriptions")){
        logEvent("Premium", "Error: subscription not supported" as CharSequence)
        warn("Sorry. This device does not support subscriptions.")
        return
    }

    val purchase = BillingFlowParams
        .newBuilder()
        .setSku(PREMIUM_SKU)
        .setType("subs")
        .build()

    // The result arrives through the listener set in initBilling, which calls onPurchaseResult.
    billing.launchBillingFlow(this, purchase)
}

/**
 * On success with the premium SKU, sets and stores premium and reports it. Code 1 is ignored, and
 * any other code is logged and shown to the user.
 */
fun onPurchaseResult(responseCode : Int, purchases : List<Purchase>?, activity : Activity) {
    if (responseCode == 0 && purchases != null) {

        // A successful result that holds only other SKUs leaves the state unchanged.
        if(purchases.none { it.sku == PREMIUM_SKU })
            return

        setPremium(true)
        activity.warn("Subscription successful")
        logEvent("Premium", "Success subscribing" as CharSequence)

        // Reads the value back through isPremium(), so forceNonPremium makes this property
        // "false".
        FirebaseAnalytics.getInstance(app)
            .setUserProperty("IsPremium", isPremium()!!.toString())

    } else if (responseCode == 1) {
        // user canceled
    } else {
        logEvent("Premium", ("Error: code " + responseCode) as CharSequence)
        activity.warn("Error subscribing: error code $responseCode")
    }
}

// The same checks called with the activity as their first argument
@JvmName("initBillingOf") fun initBilling(activity: Activity): Unit = activity.initBilling()
@JvmName("isNotPremiumOf") fun isNotPremium(activity: FragmentActivity): Boolean = activity.isNotPremium()
@JvmName("exceedsGroupLimitOf") fun exceedsGroupLimit(activity: FragmentActivity): Boolean = activity.exceedsGroupLimit()
@JvmName("exceedsPinLimitOf") fun exceedsPinLimit(activity: FragmentActivity): Boolean = activity.exceedsPinLimit()
@JvmName("exceedsColorLimitOf") fun exceedsColorLimit(activity: FragmentActivity, note: Note?): Boolean = activity.exceedsColorLimit(note)
