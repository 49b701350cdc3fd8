package com.mirenex.wlock.ui.parent

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.mirenex.wlock.network.NetworkClient
import com.mirenex.wlock.prefs.WlockPrefs
import java.io.ByteArrayOutputStream
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Загружает аватар пользователя (multipart, поле "file"), сохраняет новый адрес и источник в
 * wlock_prefs, показывает новый адрес в открытом просмотре и вызывает [onRefresh].
 * Ошибки сети доходят до вызывающего.
 */
internal suspend fun uploadAvatarBytes(
    context: Context,
    onRefresh: () -> Unit,
    viewer: MutableState<Viewer?>,
    bytes: ByteArray,
    mimeType: String,
) {
    // The part is always named "avatar", whatever the image type. An unparsable mimeType gives a
    // part with no Content-Type.
    val part = MultipartBody.Part.createFormData(
        "file",
        "avatar",
        bytes.toRequestBody(mimeType.toMediaTypeOrNull()),
    )
    val resp = NetworkClient.api.uploadAvatar(part)
    // A null avatarUrl or avatarSource removes that key. The write happens in the background.
    context.getSharedPreferences(WlockPrefs.NAME, Context.MODE_PRIVATE).edit()
        .putString(WlockPrefs.USER_AVATAR_URL, resp.avatarUrl)
        .putString(WlockPrefs.USER_AVATAR_SOURCE, resp.avatarSource)
        .apply()
    val open = viewer.value
    // An open viewer is switched to the new image only when the server returned an address.
    if (open != null && resp.avatarUrl != null) viewer.value = open.copy(url = resp.avatarUrl)
    onRefresh()
}

/**
 * JPEG (качество 90), уменьшенный так, чтобы большая сторона была не больше [max] px;
 * null, если сжать не удалось.
 */
internal fun Bitmap.toJpegBytes(max: Int): ByteArray? {
    // For example, 4000×3000 with max 1024 gives scale 0.256 and a result of 1024×768. Smaller
    // images keep scale 1 and are not copied.
    val scale = minOf(1f, max.toFloat() / maxOf(width, height))
    val bmp = if (scale < 1f) {
        Bitmap.createScaledBitmap(
            this,
            (width * scale).toInt().coerceAtLeast(1),
            (height * scale).toInt().coerceAtLeast(1),
            true,
        )
    } else {
        this
    }
    // use() closes the stream. A failed compress returns null instead of empty bytes.
    return ByteArrayOutputStream().use {
        if (bmp.compress(Bitmap.CompressFormat.JPEG, 90, it)) it.toByteArray() else null
    }
}
