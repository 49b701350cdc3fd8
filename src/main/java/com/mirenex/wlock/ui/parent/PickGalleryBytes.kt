/*
 * Reads every byte behind a content URI, or returns null when the resolver opens no stream.
 */
package com.mirenex.wlock.ui.parent

import android.content.Context
import android.net.Uri

internal class PickGalleryBytes(private val context: Context, private val uri: Uri) { suspend operator fun invoke(): ByteArray? =
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }
