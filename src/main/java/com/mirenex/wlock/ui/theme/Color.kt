/*
 * Declares the app's fixed palette as opaque Compose colors: a light set, a matching dark set, and
 * two accents outside both. The sets hold only values; WlockTheme in Theme.kt wraps each in a
 * Material 3 scheme and picks one.
 */
package com.mirenex.wlock.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Each Light value has a Dark counterpart below, and both sets feed the schemes in Theme.kt, so
 * adding or renaming a role means editing both lists and both schemes.
 */
val FlPrimaryLight = Color(0xFF0B57D0)
/**
 * Each literal is 0xAARRGGBB, so the leading FF makes every color here fully opaque; leaving out
 * the alpha byte would give a transparent color.
 */
val FlOnPrimaryLight = Color(0xFFFFFFFF)
val FlPrimaryContainerLight = Color(0xFFD3E3FD)
val FlOnPrimaryContainerLight = Color(0xFF041E49)

val FlSecondaryLight = Color(0xFF00639B)
val FlOnSecondaryLight = Color(0xFFFFFFFF)
val FlSecondaryContainerLight = Color(0xFFC2E7FF)
val FlOnSecondaryContainerLight = Color(0xFF001D33)

val FlTertiaryLight = Color(0xFF146C2E)
val FlOnTertiaryLight = Color(0xFFFFFFFF)
val FlTertiaryContainerLight = Color(0xFFC4EED0)
val FlOnTertiaryContainerLight = Color(0xFF072711)

val FlErrorLight = Color(0xFFB3261E)
val FlOnErrorLight = Color(0xFFFFFFFF)

val FlBackgroundLight = Color(0xFFFDFCFF)
val FlOnBackgroundLight = Color(0xFF1B1B1F)
/**
 * Surface and background share one value here, as do their on-colors, so the two roles look the
 * same in the light scheme.
 */
val FlSurfaceLight = Color(0xFFFDFCFF)
val FlOnSurfaceLight = Color(0xFF1B1B1F)
val FlSurfaceVariantLight = Color(0xFFE1E3E8)
val FlOnSurfaceVariantLight = Color(0xFF44474E)
val FlOutlineLight = Color(0xFF74777F)
val FlSurfaceContainerLight = Color(0xFFF2F3F9)
val FlSurfaceContainerHighLight = Color(0xFFECEEF4)

val FlPrimaryDark = Color(0xFFA8C7FA)
val FlOnPrimaryDark = Color(0xFF062E6F)
val FlPrimaryContainerDark = Color(0xFF0842A0)
/**
 * The dark on-container colors reuse the light container colors: this value equals
 * FlPrimaryContainerLight, and the same holds for secondary (C2E7FF) and tertiary (C4EED0).
 */
val FlOnPrimaryContainerDark = Color(0xFFD3E3FD)

val FlSecondaryDark = Color(0xFF7FCFFF)
val FlOnSecondaryDark = Color(0xFF003355)
val FlSecondaryContainerDark = Color(0xFF004A77)
val FlOnSecondaryContainerDark = Color(0xFFC2E7FF)

val FlTertiaryDark = Color(0xFF6DD581)
val FlOnTertiaryDark = Color(0xFF003910)
val FlTertiaryContainerDark = Color(0xFF005319)
val FlOnTertiaryContainerDark = Color(0xFFC4EED0)

val FlErrorDark = Color(0xFFF2B8B5)
val FlOnErrorDark = Color(0xFF601410)

val FlBackgroundDark = Color(0xFF131316)
val FlOnBackgroundDark = Color(0xFFE3E2E6)
val FlSurfaceDark = Color(0xFF131316)
val FlOnSurfaceDark = Color(0xFFE3E2E6)
val FlSurfaceVariantDark = Color(0xFF44474E)
val FlOnSurfaceVariantDark = Color(0xFFC4C6CF)
val FlOutlineDark = Color(0xFF8E9099)
val FlSurfaceContainerDark = Color(0xFF1F1F23)
val FlSurfaceContainerHighDark = Color(0xFF292A2D)

/**
 * These two accents go into neither scheme, so they keep one value in light, dark and dynamic
 * modes.
 */
val FlBonusGold = Color(0xFFFFC107)
val FlCountdownGreen = Color(0xFF34A853)
