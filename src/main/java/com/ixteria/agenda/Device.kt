/*
 * Caches screen metrics and device traits for layout code. initMetrics must run before
 * getStatusHeightPx can rely on its fallback, because that fallback reads screenHeight. Size
 * changes are announced through metricsObservable.
 */
package com.ixteria.agenda

import android.app.Activity
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.view.View

object Device {
    val os: Int get() = Build.VERSION.SDK_INT
    var screenWidth = 0
    var screenHeight = 0
    var densityDpi = 0
    val isRtl: Boolean get() = with (app.resources) { configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL }
    private var statusHeight = 0
    /**
     * This is true for the large and xlarge screen-size classes.
     */
    val isTablet: Boolean get() = with (app.resources) { (configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE }

    fun initMetrics() {
        val dm = Resources.getSystem().displayMetrics
        densityDpi = dm.densityDpi
        val prevWidth = screenWidth
        val prevHeight = screenHeight
        screenWidth = dm.widthPixels
        screenHeight = dm.heightPixels
        // It emits only when the size changes, so a rotation from 1080x1920 to 1920x1080 notifies
        // subscribers, but a repeated call with the same size does not.
        if (prevWidth != screenWidth || prevHeight != screenHeight)
            metricsObservable.onNext(Unit)
    }

    fun getStatusHeightPx(activity: Activity): Int {
        // The cache is used only for positive values, so a result of zero is computed again on the
        // next call.
        if (statusHeight > 0) return statusHeight
        statusHeight = with (activity.resources) {
            getIdentifier("status_bar_height", "dimen", "android")
                .let { if (it > 0) getDimensionPixelSize(it) else screenHeight - (getContentView(activity)?.height ?: 0) }
        }
        return statusHeight
    }

    /**
     * This value is not cached, and it is 0 when the system dimen is missing.
     */
    fun getNavigationHeightPx(activity: Activity): Int {
        return with (activity.resources) { getIdentifier("navigation_bar_height", "dimen", "android")
            .let { if (it > 0) getDimensionPixelSize(it) else 0 }
        }
    }
}
