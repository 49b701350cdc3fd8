package com.mirenex.wlock.overlay

/** Приложение whitelist на блок-оверлее; строки использования по режимам (null — не показывать). */
data class WhitelistOverlayApp(
    val appPath: String,
    val displayName: String?,
    val usageLineSleep: String?,
    val usageLineLocked: String?,
    val usageLineUnlocked: String?,
    val allowed: Boolean,
)
