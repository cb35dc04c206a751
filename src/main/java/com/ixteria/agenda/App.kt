/*
 * Application subclass that publishes itself as the global app, sets up crash reporting, the
 * shared PublishSubjects and the settings, then derives cardWidthPx from device metrics. Its
 * companion caches preferences lazily: username, dayEnd, highlightColor and textColorSpan load on
 * first read and write through on assignment, while dayOffs rereads preferences as long as its
 * field is empty.
 */
package com.ixteria.agenda

import android.app.Application
import android.os.Build
import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric
import io.realm.Realm

@Suppress("HasPlatformType")
class App: Application() {

    lateinit var realm: Realm
    var localRealm: Realm? = null
    var syncedRealm: Realm? = null

    override fun onCreate() {
        super.onCreate()
        // Must come first: the companion getters and resource lookups below go through app.
        app = this

        initCrashlytics()
        // The subjects must exist before metricsObservable is subscribed to below.
        initObservables()
        initSettings()

        Device.initMetrics()
        // card width follows the screen metrics, so it is recomputed whenever they change
        val r = { cardWidthPx = (Device.screenWidth - 3 * dpToPx(8)) / 2 }
        // Example: a 1080 px screen with dpToPx(8) = 24 gives (1080 - 72) / 2 = 504 px.
        r()

        // A PublishSubject replays nothing, so only later metrics events trigger a recompute; the
        // r() call above sets the initial value.
        metricsObservable.subscribe {
            r()
        }
    }

    fun initCrashlytics() {
        Fabric.with(this, Crashlytics())
    }

    fun initObservables() {
        dateObservable = io.reactivex.subjects.PublishSubject.create()
        fontObservable = io.reactivex.subjects.PublishSubject.create()
        metricsObservable = io.reactivex.subjects.PublishSubject.create()
        onBackObservable = io.reactivex.subjects.PublishSubject.create()
        keyboardObservable = io.reactivex.subjects.PublishSubject.create()
    }

    companion object {

        /**
         * Values are parsed with toInt, and their order follows the preference set's iteration
         * order; the defDayOffs array is the fallback.
         */
        var dayOffs: List<Int> = listOf()
            get() {
                if (field.isEmpty()) return app.getPref()
                        .getStringSet(stringRes(R.string.daysOffKey), app.resources.getStringArray(R.array.defDayOffs).toSet())
                        .map { it.toInt() }
                else return field
            }

        /**
         * "_" marks not loaded; after the first read the field holds the stored name or "", and
         * preferences are not read again.
         */
        var username: String = "_"
            get() {
                if (field == "_") field = app.getPref()
                        .getString("username", "")
                return field
            }

            set(value) {
                field = value
                app.getPref().edit().putString("username", value).apply()
            }

        /**
         * null marks not loaded, and the default is 22.0. The value is stored as a Float, so it is
         * narrowed on write; 22.5 survives exactly.
         */
        var dayEnd: Double? = null
            get() {
                if (field == null) field = app.getPref().getFloat("dayEnd", 22f).toDouble()
                return field!!
            }
            set(d) {
                field = d
                app.getPref().edit().putFloat("dayEnd", field!!.toFloat()).apply()
            }

        @Suppress("DEPRECATION")
        var highlightColor: Int = -1
            get() {
                if (field == -1) field = app.getPref()
                        .getInt("highlightColor",
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                    app.getColor(R.color.yellow2T)
                                else
                                    app.resources.getColor(R.color.yellow2T)
                        )
                return field
            }
            set(value) {
                field = value
                app.getPref().edit().putInt("highlightColor", value).apply()
            }

        @Suppress("DEPRECATION")
        var textColorSpan: Int = -1
            get() {
                if (field == -1) field = app.getPref()
                        .getInt("textColorSpan",
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                    app.getColor(R.color.red)
                                else
                                    app.resources.getColor(R.color.red)
                        )
                return field
            }
            set(value) {
                field = value
                app.getPref().edit().putInt("textColorSpan", value).apply()
            }
    }
}
