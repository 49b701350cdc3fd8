/*
 * Reads the picked gallery image on the IO dispatcher and then passes its bytes to
 * uploadAvatarBytes with a generic image MIME type.
 */
package com.mirenex.wlock.ui.parent

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class PickGalleryUpload(
    private val context: Context,
    private val uri: Uri,
    private val onRefresh: () -> Unit,
    private val viewerState: MutableState<Viewer?>,
) {
    suspend operator fun invoke() { runCatching {
            // A null read ends the upload without doing anything, and runCatching swallows any
            // thrown failure.
            val bytes = withContext(Dispatchers.IO) { PickGalleryBytes(context, uri)() } ?: return@runCatching
            uploadAvatarBytes(context, onRefresh, viewerState, bytes, "image/*")
        } }
}
