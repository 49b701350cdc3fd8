/*
 * Defines the two tabs of the child-mode screen, each pairing a Russian label with an outlined
 * Material icon.
 */
package com.mirenex.wlock.ui.child

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.School
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Вкладки экрана дочернего режима.
 */
enum class ChildTab(val label: String, val icon: ImageVector) {
    Home("Главная", Icons.Outlined.Home),
    Lessons("Уроки", Icons.Outlined.School)
}
