/*
 * One tile's icon, texts and target route; highlight and comingSoon default to false.
 */
package com.mirenex.wlock.ui.parent

import androidx.compose.ui.graphics.vector.ImageVector

private data class MonitorTile(
    val icon: ImageVector,
    val title: String,
    val subtitle: String,
    val route: String,
    val highlight: Boolean = false,
    val comingSoon: Boolean = false,
)
