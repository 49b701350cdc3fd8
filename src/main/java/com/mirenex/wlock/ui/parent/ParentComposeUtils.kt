/*
 * Provides small Compose and text helpers. One decodes a Base64 PNG icon into a remembered
 * ImageBitmap; the others convert between HH:mm times, "start - end" interval strings and
 * hour/minute pairs.
 */
package com.mirenex.wlock.ui.parent

import android.graphics.BitmapFactory
import android.util.Base64

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

@Composable
fun rememberDecodedPngBase64(iconBase64: String?): ImageBitmap? {
    if (iconBase64.isNullOrBlank()) return null
    // Keyed on the string, so decoding runs once per distinct icon value. Invalid Base64 or
    // undecodable bytes yield null instead of throwing.
    return remember(iconBase64) {
        runCatching {
                val bytes = Base64.decode(iconBase64, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }
            .getOrNull()
    }
}

/** 解析 `HH:mm`，无效时返回 null。 */
fun parseHm(hm: String): Pair<Int, Int>? {
    // Zero padding is not required, so "7:5" gives (7, 5). "24:00" or "12:60" fall outside the
    // ranges and give null.
    val p = hm.trim().split(":")
    if (p.size != 2) return null
    val h = p[0].toIntOrNull() ?: return null
    val m = p[1].toIntOrNull() ?: return null
    return if (h in 0..23 && m in 0..59) Pair(h, m) else null
}

fun formatHmPair(
    hour: Int,
    minute: Int,
): String = "%02d:%02d".format(hour, minute)

/** 格式化时段：`08:00 - 20:00`。 */
fun formatScheduleInterval(
    startH: Int,
    startM: Int,
    endH: Int,
    endM: Int,
): String = "${formatHmPair(startH, startM)} - ${formatHmPair(endH, endM)}"

/** 解析 `08:00 - 20:00` 格式的时段字符串，无效时返回 null。 */
fun parseScheduleInterval(line: String): Pair<Pair<Int, Int>, Pair<Int, Int>>? {
    val delim = " - "
    val idx = line.indexOf(delim)
    // An index of -1 means the delimiter is missing, and 0 means the start part is empty. Both
    // return null. "08:00 - 20:00" yields ((8, 0), (20, 0)), but "08:00-20:00" without spaces
    // yields null.
    if (idx <= 0) return null
    val a = parseHm(line.substring(0, idx).trim()) ?: return null
    val b = parseHm(line.substring(idx + delim.length).trim()) ?: return null
    return a to b
}
