/*
 * Turns the time of the last successful server exchange into a small badge made of a colored dot
 * and a one-line label. Each of the three builders takes a different timestamp form: raw
 * milliseconds, an ISO instant string, or nullable epoch milliseconds. When there is nothing
 * usable, a builder returns an outline-colored badge. Otherwise it computes a non-negative age
 * against the caller's nowMs and hands it to buildPortalLikeUi, which picks the dot color and
 * formats the age. Nothing here keeps state or ticks, so the label changes only when callers
 * recompose with a new nowMs.
 */
package com.mirenex.wlock.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mirenex.wlock.util.ServerTime

import java.time.ZoneOffset

@Composable
fun ConnectionBadge(
    ui: ConnectionBadgeUi?,
    modifier: Modifier = Modifier
) {
    // A null model draws nothing, so callers can hide the badge by passing null.
    if (ui == null) return
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(Modifier.width(6.dp))
        Spacer(
            Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(ui.dotColor)
        )
        Spacer(Modifier.width(6.dp))
        // The label is limited to one ellipsized line in an 18 dp slot, so long messages cannot
        // grow the row.
        Text(
            text = ui.text,
            fontSize = 11.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.height(18.dp)
        )
    }
}

@Composable
fun rememberConnectionBadgeUiFromLastOkMs(
    lastOkMs: Long,
    nowMs: Long
): ConnectionBadgeUi {
    // Zero or negative means no exchange has been recorded, which gets its own fixed message
    // instead of an age.
    if (lastOkMs <= 0L) {
        return ConnectionBadgeUi(
            dotColor = MaterialTheme.colorScheme.outline,
            text = "Связь с сервером: ещё не было успешного обмена"
        )
    }
    // A timestamp later than nowMs is clamped to age 0, which the formatter then shows as one
    // second.
    val ageMs = (nowMs - lastOkMs).coerceAtLeast(0L)
    return buildPortalLikeUi(ageMs)
}

@Composable
fun rememberConnectionBadgeUiFromIsoInstant(
    iso: String,
    nowMs: Long,
    missingText: String = "Связь: нет данных"
): ConnectionBadgeUi {
    // A null result from parseInstant gives the outline dot with missingText. No age is computed
    // in that case.
    val inst = ServerTime.parseInstant(iso, ZoneOffset.UTC)
        ?: return ConnectionBadgeUi(
            dotColor = MaterialTheme.colorScheme.outline,
            text = missingText
        )

    val ageMs = (nowMs - inst.toEpochMilli()).coerceAtLeast(0L)
    return buildPortalLikeUi(ageMs)
}

@Composable
fun rememberConnectionBadgeUiFromEpochMs(
    epochMs: Long?,
    nowMs: Long,
    missingText: String = "Связь: нет данных"
): ConnectionBadgeUi {
    // Null and non-positive values are both treated as missing data.
    if (epochMs == null || epochMs <= 0L) {
        return ConnectionBadgeUi(
            dotColor = MaterialTheme.colorScheme.outline,
            text = missingText
        )
    }

    val ageMs = (nowMs - epochMs).coerceAtLeast(0L)
    return buildPortalLikeUi(ageMs)
}

@Composable
private fun buildPortalLikeUi(ageMs: Long): ConnectionBadgeUi {
    val ageLabel = formatAgeShortRu(ageMs)
    // Boundaries: ages below 60000 ms get the first color, ages from 60000 through 300000 get the
    // second, and anything older gets the third. For example, exactly 60000 ms already takes the
    // second color.
    val dotColor = when {
        ageMs < SERVER_OK_GREEN_MAX_MS -> Color(0xFF1B5E20)
        ageMs <= SERVER_OK_ORANGE_MAX_MS -> Color(0xFFE65100)
        else -> Color(0xFFB71C1C)
    }
    return ConnectionBadgeUi(
        dotColor = dotColor,
        text = "Связь: $ageLabel"
    )
}

private fun formatAgeShortRu(ageMs: Long): String {
    var sec = ageMs / 1000L
    if (sec < 0L) sec = 0L
    // Sub-second ages round up to 1, so 400 ms reads as 1 second and the label never shows zero.
    if (sec < 1L) sec = 1L

    return when {
        sec < 60L -> "${sec} сек. назад"
        // For example, 120 s gives whole minutes only, while 125 s gives 2 minutes and 5 seconds.
        sec < 3600L -> {
            val m = sec / 60L
            val s = sec % 60L
            if (s == 0L) "${m} мин. назад" else "${m} мин. ${s} сек. назад"
        }
        // For example, 3725 s splits into 1 h, 2 m and 5 s, giving "1ч 2м 5с назад".
        sec < 86400L -> {
            val h = sec / 3600L
            val m = (sec % 3600L) / 60L
            val s = (sec % 60L)
            formatHmsRu(h, m, s)
        }
        else -> {
            // For example, 90061 s splits into 1 day and 3661 s of remainder, giving 1 day, 1 h, 1
            // m and 1 s.
            val d = sec / 86400L
            val r = sec % 86400L
            val h = r / 3600L
            val r2 = r % 3600L
            val m = r2 / 60L
            val s = r2 % 60L
            buildString {
                append(d).append("дн")
                if (h > 0 || m > 0 || s > 0) append(' ')
                if (h > 0) append(h).append("ч ")
                if (m > 0) append(m).append("м ")
                if (s > 0) append(s).append("с")
                append(" назад")
            }
        }
    }
}

/**
 * Only non-zero units are joined with spaces, so 3600 s gives "1ч назад".
 */
private fun formatHmsRu(h: Long, m: Long, s: Long): String {
    val parts = mutableListOf<String>()
    if (h > 0) parts += "${h}ч"
    if (m > 0) parts += "${m}м"
    if (s > 0) parts += "${s}с"
    if (parts.isEmpty()) parts += "0с"
    return parts.joinToString(" ") + " назад"
}

/**
 * Limits in milliseconds: the first bound is exclusive at one minute, the second inclusive at five
 * minutes.
 */
private const val SERVER_OK_GREEN_MAX_MS: Long = 60_000L
private const val SERVER_OK_ORANGE_MAX_MS: Long = 300_000L
