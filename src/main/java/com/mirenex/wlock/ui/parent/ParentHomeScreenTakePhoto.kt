/*
 * Encodes a captured bitmap as JPEG off the calling thread, then passes the bytes to the avatar
 * upload helper.
 */
package com.mirenex.wlock.ui.parent

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun takePhotoUpload(
    bitmap: Bitmap,
    context: Context,
    onRefresh: () -> Unit,
    viewer: MutableState<Viewer?>,
) {
    // Any failure while encoding or uploading is swallowed.
    runCatching {
        val bytes = withContext(Dispatchers.Default) { bitmap.toJpegBytes(max = 720) }
        // A null encoding result throws at the !!, which runCatching absorbs, so no upload
        // happens.
        uploadAvatarBytes(context, onRefresh, viewer, bytes!!, "image/jpeg")
    }
}
