/*
 * Holds the typeface that is sent to font-change subscribers such as FontConsumer.
 */
package com.ixteria.agenda

import android.graphics.Typeface

data class FontConfig(var font: Typeface)
