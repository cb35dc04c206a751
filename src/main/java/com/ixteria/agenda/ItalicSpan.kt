/*
 * Applies italic style to spanned text through a single-style subclass.
 */
package com.ixteria.agenda

import android.graphics.Typeface
import android.text.style.StyleSpan

class ItalicSpan : StyleSpan(Typeface.ITALIC)
