package com.ixteria.agenda

import android.app.Activity
import android.support.v4.app.i
import com.android.billingclient.api.b
import com.android.billingclient.api.d
import com.android.billingclient.api.e
import com.android.billingclient.api.g
import com.google.firebase.analytics.FirebaseAnalytics

private const val PREMIUM_SKU = "onekeep.premium"
private var _billing : b? = null
private val billing : b
    get() = _billing!!
private var isPremium : Boolean? = null
private var billingOn = false
const val limitMsg = "Free limit exceeded. Please check the premium section."

fun isPremium() : Boolean? {
    if(forceNonPremium) return false

    if(isPremium == null)
        isPremium = app.pref.getBoolean("isPremium", false)

    return isPremium!!
}

fun setPremium(isPro : Boolean?){
    isPremium = isPro
    app.pref.edit().putBoolean("isPremium", isPremium!!).apply()
}

fun Activity.initBilling(){
    billingOn = false

    _billing = b.a(this)
        .a(object : com.android.billingclient.api.i {
            override fun onPurchasesUpdated(responseCode: Int, purchases: List<g>?) {
                onPurchaseResult(responseCode, purchases, this@initBilling)
            }
        })
        .a()
    billing.a(object : d {
        override fun onBillingServiceDisconnected() {
            billingOn = false
        }

        override fun onBillingSetupFinished(resultCode: Int) {
            // 0: setup succeeded
            if (resultCode == 0) {
                billingOn = true
                queryPurchases()
            }
        }
    })
}

fun Activity.queryPurchases(){
    val purchasesResult = billing.b("subs")
    if(purchasesResult.a() == 0 && purchasesResult.b() != null){
        val purchases = purchasesResult.b()
        setPremium(purchases.any {it.a() == PREMIUM_SKU })
    }

    billing.a("subs") { responseCode, purchases ->
        if (responseCode == 0 && purchases != null) {
            setPremium(purchases.any {it.a() == PREMIUM_SKU })
        }
    }
}

fun i.isNotPremium() : Boolean {
    val c = isPremium()!!
    if(!c)
        feedback("This is a premium feature.")
    return !isPremium()!!
}

fun i.exceedsGroupLimit() : Boolean{

    if(isPremium()!!)
        return false

    val c = app.realm.a(Group::class.java).d() >= 10
    if(c)
        feedback(limitMsg)

    return c
}

fun i.exceedsPinLimit() : Boolean{

    if(isPremium()!!)
        return false

    val c = app.realm.a(Note::class.java)
        .a("isDone", false)
        .a("isTrashed", false)
        .a("isPinned", true)
        .d() >= 10

    if(c)
        feedback(limitMsg)

    return c
}

fun i.exceedsColorLimit(note : Note?) : Boolean{

    if(isPremium()!!)
        return false

    val c = if(note?.color == null){
        app.realm.a(Note::class.java)
            .a("isDone", false)
            .a("isTrashed", false)
            .b("color")
            .d() >= 10
    }else false

    if(c)
        feedback(limitMsg)

    return c
}

fun i.exceedsBulletLimit(note : Note) : Boolean{

    if(isPremium()!!)
        return false

    // content type 2: bullet item
    val c = note.contents.any(10) {it.type == 2}
    if(c)
        feedback(limitMsg)

    return c
}

fun i.exceedsNumberLimit(note : Note) : Boolean{

    if(isPremium()!!)
        return false

    // content type 3: number item
    val c = note.contents.any(10) {it.type == 3}
    if(c)
        feedback(limitMsg)

    return c
}

fun i.exceedsFormattingLimit(note : Note) : Boolean{

    if(isPremium()!!)
        return false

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
        initBilling()
        logEvent("Premium", "Error: billing not on" as CharSequence)
        warn("Refreshing Google Play. Please check after few seconds")
        return
    }

    feedback("Processing purchase ..")

    // -2: feature not supported
    if(-2 == billing.a("subscriptions")){
        logEvent("Premium", "Error: subscription not supported" as CharSequence)
        warn("Sorry. This device does not support subscriptions.")
        return
    }

    val purchase = e
        .h()
        .a(PREMIUM_SKU)
        .b("subs")
        .a()

    billing.a(this, purchase)
}

fun onPurchaseResult(responseCode : Int, purchases : List<g>?, activity : Activity) {
    if (responseCode == 0 && purchases != null) {

        if(purchases.none { it.a() == PREMIUM_SKU })
            return

        setPremium(true)
        activity.warn("Subscription successful")
        logEvent("Premium", "Success subscribing" as CharSequence)

        FirebaseAnalytics.getInstance(app)
            .setUserProperty("IsPremium", isPremium()!!.toString())

    } else if (responseCode == 1) {
        // user canceled
    } else {
        logEvent("Premium", ("Error: code " + responseCode) as CharSequence)
        activity.warn("Error subscribing: error code $responseCode")
    }
}
