/*
 * Draws ruled horizontal lines across the canvas width, lineHeight apart, in paint's colour;
 * requests to change alpha or the colour filter are ignored.
 */
package com.ixteria.agenda

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class MyNoteBookDrawable(
        var lineHeight: Float
) : Drawable() {

    var paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
    }
    var dynamicHeight = false

    override fun draw(c: Canvas) {
        var curHeight = lineHeight
        // The first line sits at lineHeight, not 0: a lineHeight of 10 on a 35-pixel canvas draws
        // lines at 10, 20 and 30.
        while (curHeight < c.height) {
            c.drawLine(0F, curHeight, c.width.toFloat(), curHeight, paint)
            curHeight += lineHeight
        }
    }

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }
}
