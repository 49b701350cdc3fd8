/*
 * Encodes the held bitmap as a JPEG at quality 92 and returns the result as an in-memory byte
 * array.
 */
package com.mirenex.wlock.ui.parent

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

@JvmInline
private value class PhotoBytes(private val bmp: Bitmap) { suspend operator fun invoke(): ByteArray = ByteArrayOutputStream().use {
        bmp.compress(Bitmap.CompressFormat.JPEG, 92, it); it.toByteArray() } }
