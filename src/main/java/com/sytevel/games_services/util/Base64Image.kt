package com.sytevel.games_services.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Base64
import java.io.ByteArrayOutputStream

/**
 * The loaded image as Base64 of its PNG bytes, or null when it has no size to draw.
 */
internal fun getBase64FromUri(drawable: Drawable): String? {
    val bitmap = (drawable as? BitmapDrawable)?.bitmap ?: run {
        if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) return null
        Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888).also {
            val canvas = Canvas(it)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
        }
    }
    val out = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}
