package com.ixteria.agenda

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.i
import android.support.v4.view.s
import android.support.v7.widget.RecyclerView
import android.view.View

@SuppressLint("Registered")
class TestActivity : i() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)

        val v = findViewById<RecyclerView>(R.id.list)

        val adapter = NoteAdapter(this, -1)

        v.setMyAdapter(adapter)
    }




    fun hideUiOnScroll(list: RecyclerView, toolbar: View) {
        // The tag marks a list that already has the listener, so repeated calls attach it only
        // once.
        if (list.getTag(R.string.hideToolbarsAttached) != null) {
            return
        }
        list.setTag(R.string.hideToolbarsAttached, Any())
        // moves the toolbar and the list together while scrolling
        val listener = object : RecyclerView.n() {
            override fun onScrolled(view: RecyclerView?, x: Int, dy: Int) {
                // Skip when the toolbar is fully shown and scrolling up, or fully hidden and
                // scrolling down.
                if ((toolbar.top == 0) && dy < 0 || (toolbar.top == -toolbar.height) && dy > 0) {
                    return
                }
                if (dy > 0) {
                    list.b(this)
                    s.c(toolbar, -dy)
                    s.c(list, -dy)
                    list.a(this)
                } else if (dy < 0) {
                    list.b(this)
                    // Here dy is negative, so Math.abs(dy) equals -dy.
                    s.c(toolbar, Math.abs(dy))
                    s.c(list, Math.abs(dy))
                    list.a(this)
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
            }

        }
        list.a(listener)
    }
}
