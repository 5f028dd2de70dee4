/*
 * Turns ImageManager's callback-style image loading into a coroutine result. When the image
 * arrives, it resumes the waiting continuation with the string that getBase64FromUri produces.
 */
package com.sytevel.games_services.util

import android.graphics.drawable.Drawable
import android.net.Uri
import com.google.android.gms.common.images.ImageManager
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class UriImageListener(private val continuation: Continuation<String>) : ImageManager.OnImageLoadedListener {

    override fun onImageLoaded(uri: Uri, drawable: Drawable?, isFromCache: Boolean) {
        // A null drawable and a null conversion both resume with an empty string, so the caller
        // never receives null.
        val base64 = if (drawable == null) {
            ""
        } else {
            getBase64FromUri(drawable) ?: ""
        }
        continuation.resume(base64)
    }
}
