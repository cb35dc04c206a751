/*
 * Shows a RecyclerView from activity_test, backed by a NoteAdapter built with -1, after
 * initialising the database. hideUiOnScroll links a toolbar to the list's scrolling. It shifts the
 * toolbar and the list by each scroll delta, keeping the toolbar top between 0 and minus its
 * height.
 */
package com.ixteria.agenda

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewCompat
import android.support.v7.widget.RecyclerView
import android.view.View

@SuppressLint("Registered")
class TestActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initDatabase()
        setContentView(R.layout.activity_test)

        val v = findViewById<RecyclerView>(R.id.list)

        val adapter = NoteAdapter(this, -1)

        v.setMyAdapter(adapter)
    }




    fun hideUiOnScroll(list: RecyclerView, toolbar: View) {
        // The tag under hideToolbarsAttached marks a list that already has the listener, so
        // repeated calls add no second one.
        if (list.getTag(R.string.hideToolbarsAttached) != null) {
            return
        }
        list.setTag(R.string.hideToolbarsAttached, Any())
        // moves the toolbar and the list together while scrolling
        val listener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(view: RecyclerView, x: Int, dy: Int) {
                // Nothing moves when the toolbar is fully shown and scrolling goes up, or fully
                // hidden and scrolling goes down.
                if ((toolbar.top == 0) && dy < 0 || (toolbar.top == -toolbar.height) && dy > 0) {
                    return
                }
                // Example: height 56, top -40, dy 30 gives step min(30, 16) = 16, so both views
                // move up 16 and the toolbar top reaches -56.
                if (dy > 0) {
                    // The listener is detached while both views are offset and attached again
                    // afterwards.
                    list.removeOnScrollListener(this)
                    // The toolbar stops once it is fully hidden.
                    val step = Math.min(dy, toolbar.top + toolbar.height)
                    ViewCompat.offsetTopAndBottom(toolbar, -step)
                    ViewCompat.offsetTopAndBottom(list, -step)
                    list.addOnScrollListener(this)
                } else if (dy < 0) {
                    list.removeOnScrollListener(this)
                    // Here dy is negative, so Math.abs(dy) equals -dy. The toolbar stops at the top.
                    val step = Math.min(Math.abs(dy), -toolbar.top)
                    ViewCompat.offsetTopAndBottom(toolbar, step)
                    ViewCompat.offsetTopAndBottom(list, step)
                    list.addOnScrollListener(this)
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            }

        }
        list.addOnScrollListener(listener)
    }
}
