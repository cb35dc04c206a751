/*
 * Text span that applies bold, as its own StyleSpan subclass.
 */
package com.ixteria.agenda

import android.text.style.StyleSpan

class BoldSpan : StyleSpan(android.graphics.Typeface.BOLD)
