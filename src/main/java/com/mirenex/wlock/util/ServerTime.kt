package com.mirenex.wlock.util

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId

/** Разбор времени сервера. */
object ServerTime {

    /**
     * ISO-момент (`…Z`), дата-время со смещением или локальное дата-время в [zone].
     * Пустая или нечитаемая строка — null.
     */
    fun parseInstant(iso: String?, zone: ZoneId): Instant? {
        val s = iso?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // The forms are tried from strictest to loosest. Only a string without any offset reaches
        // LocalDateTime and is read in [zone].
        return runCatching { Instant.parse(s) }
            .recoverCatching { OffsetDateTime.parse(s).toInstant() }
            .recoverCatching { LocalDateTime.parse(s).atZone(zone).toInstant() }
            .getOrNull()
    }
}
