/*
 * Suspends until the given drawer is fully closed or its animation is cancelled.
 */
package com.mirenex.wlock.ui.parent

import androidx.compose.material3.DrawerState

suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
