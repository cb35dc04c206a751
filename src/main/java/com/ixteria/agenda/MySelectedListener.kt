/*
 * Lets implementers handle only item selection; nothing-selected does nothing.
 */
package com.ixteria.agenda

import android.widget.AdapterView

interface MySelectedListener : AdapterView.OnItemSelectedListener {
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
