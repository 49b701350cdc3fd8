/*
 * Immutable pair of dot color and label text that ConnectionBadge renders.
 */
package com.mirenex.wlock.ui.common

import androidx.compose.ui.graphics.Color

data class ConnectionBadgeUi(
    val dotColor: Color,
    val text: String
)
