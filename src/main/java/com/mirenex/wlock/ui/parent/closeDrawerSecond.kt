/*
 * Closes the drawer and suspends until done; being private, it is visible only inside this file.
 */
package com.mirenex.wlock.ui.parent

import androidx.compose.material3.DrawerState

private suspend fun closeDrawerSecond(drawerState: DrawerState) {
    drawerState.close()
}
