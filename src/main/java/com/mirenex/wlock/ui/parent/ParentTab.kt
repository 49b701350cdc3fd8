/*
 * Defines the parent screen's four tabs, each with a Russian label and an outlined icon.
 */
package com.mirenex.wlock.ui.parent

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Insights
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class ParentTab(
    val label: String,
    val icon: ImageVector,
) {
    /**
     * As the first constant, Highlights has ordinal 0 and heads the entries list.
     */
    Highlights("Обзор", Icons.Outlined.Insights),
    Controls("Управление", Icons.Outlined.Tune),
    Monitoring("Наблюдение", Icons.Outlined.Visibility),
    Settings("Настройки", Icons.Outlined.Settings),
}
