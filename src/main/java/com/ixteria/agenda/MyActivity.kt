/*
 * Base activity that tracks the soft keyboard's height and sends back presses through a shared
 * observable. After the window first gains focus, a global layout listener measures the keyboard
 * and pushes each changed height into keyboardObservable. Its subscriber stores keyboardHeight
 * and, when the keyboard closes, moves focus to the R.id.focus view. onStart gives every WithDate
 * fragment the current day, and onDestroy disposes the keyboard subscription.
 */
package com.ixteria.agenda

import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver

abstract class MyActivity : AppCompatActivity(), WithOverflow {
    var kbDisposable: io.reactivex.disposables.Disposable? = null
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Setup runs only while kbDisposable is null, so if the content view is missing it is
        // retried at the next focus change.
        kbDisposable ?: initKeyboardListener()
    }

    private var kbAlreadySet = false
    private fun initKeyboardListener() {

        val contentView = getContentView(this)
        contentView?.apply {
            kbAlreadySet = true
            val myView = rootView
            val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
                val navigationBarHeight = Device.getNavigationHeightPx(this@MyActivity)
                val statusBarHeight = Device.getStatusHeightPx(this@MyActivity)
                val r = Rect()
                val visibleDecorViewHeight: Int
                window.decorView.getWindowVisibleDisplayFrame(r)
                visibleDecorViewHeight = r.height()
                val allMinusKbHeightNormal = statusBarHeight + navigationBarHeight

                // Space covered by the keyboard: root height minus system bars and the visible frame
                val diff = myView.height - (allMinusKbHeightNormal + visibleDecorViewHeight)
                // Only changes are emitted, so repeated layouts with the same keyboard state don't
                // run the focus handling again.
                if (keyboardHeight == diff)
                    return@OnGlobalLayoutListener
                keyboardObservable.onNext(diff)
            }
            kbDisposable = keyboardObservable.onMain()
                    .subscribe {
                        keyboardHeight = it
                        // A positive height means the keyboard is open; at zero or below, focus is
                        // cleared and handed to the R.id.focus view.
                        if (it > 0) return@subscribe
                        currentFocus?.clearFocus()
                        focus(this@MyActivity.findViewById<View>(R.id.focus))
                    }
            val observer = rootView.viewTreeObserver
            observer.addOnGlobalLayoutListener(globalLayoutListener)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Recomputes Device metrics after rotation or other configuration changes.
        Device.initMetrics()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.AppTheme)
        setContentView(R.layout.activity_main)
        window.enableFullscreen(this.fullscreenOn())
    }

    override fun onDestroy() {
        super.onDestroy()
        kbDisposable?.dispose()
    }

    override fun onStart() {
        super.onStart()
        // Start of the current day, so fragments compare dates without the time of day.
        val today = now().withTimeAtStartOfDay()
        supportFragmentManager.
                fragments.
                forEach {
                    if (it is WithDate) it.onCheckDate(today)
                }
    }

    /**
     * The flag is reset before emitting and read right after, so only subscribers that run
     * synchronously during onNext can claim the press by setting it.
     */
    fun triggerBackObservable(): Boolean {
        onBackConsumed = false
        onBackObservable.onNext(Unit)
        return onBackConsumed
    }

    override fun onBackPressed() {
        if (!triggerBackObservable())
            super.onBackPressed()
    }

    /**
     * The base activity handles no overflow items, and getMenuId returns -1.
     */
    override fun onOverflowItemClicked(menuItem: MenuItem) {
    }

    override fun getMenuId(): Int
        = -1

}
