/*
 * Declares one method, onBack, which returns a Boolean to its caller.
 */
package com.ixteria.agenda

interface OnBackCallback {
    fun onBack(): Boolean
}
