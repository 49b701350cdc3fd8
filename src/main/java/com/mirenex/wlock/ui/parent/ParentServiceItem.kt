/*
 * Defines the fixed set of parent-side service entries, each pairing a Russian label with an
 * outlined Material icon for display. Declaration order sets each entry's ordinal and the order of
 * its entries list.
 */
package com.mirenex.wlock.ui.parent

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.FamilyRestroom
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Pin
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SupervisorAccount
import androidx.compose.material.icons.outlined.VpnKey
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Icons are not unique across entries, so a menu entry must be identified by its enum constant and
 * not by its icon.
 */
internal enum class ParentServiceItem(
    val label: String,
    val icon: ImageVector,
) {
    SecurityPin("Безопасность: PIN", Icons.Outlined.Pin),
    ParentInvites("Запросы привязки", Icons.Outlined.Notifications),
    AdminLessons("Админка: уроки", Icons.Outlined.School),
    AdminChildren("Админка: дети", Icons.Outlined.SupervisorAccount),
    AdminWlock("Админка: WLock", Icons.Outlined.Settings),
    ParanoidKeys("Ключи Paranoid (seed)", Icons.Outlined.VpnKey),
    LegacyPortal("Старый портал", Icons.Outlined.FamilyRestroom),
    DebugToast("Тест: сообщение ребёнку", Icons.Outlined.BugReport),
    /**
     * Shares the Logout icon with the Logout entry below.
     */
    ReturnToChild("Вернуться в учётку ребёнка", Icons.Outlined.Logout),
    /**
     * Shares the School icon with AdminLessons.
     */
    CreateLesson("Создать урок", Icons.Outlined.School),
    Logout("Полный выход", Icons.Outlined.Logout),
}
