/*
 * Holds app-wide setting variables with their starting values and reads the fullscreen flag from
 * preferences.
 */
@file:JvmName("SettingsFragmentKt")

package com.ixteria.agenda

import android.content.Context

var autoPlay: Boolean = true

var disableSpellCheck: Boolean = true

var filterIndian: Boolean = true

var maxLines = 5

var highlightLineOnTap = false

var italicizeLineOnTap = true

var boldLineOnTap = true

var strikeThroughLineOnTap = true

var underlineLineOnTap = false

var changeLineTextColorOnTap = true

var weekStart = 0

const val IS_SINGLE_LINE = "isSingleLine"

fun initSettings() {

}

/**
 * Returns true when the fullscreen key has never been stored.
 */
fun Context.fullscreenOn(): Boolean {
    return getPref().getBoolean(stringRes(R.string.fullscreenKey), true)
}
