/*
 * Suspends until the given drawer is fully open or its animation is cancelled.
 */
package com.mirenex.wlock.ui.parent

import androidx.compose.material3.DrawerState

suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
