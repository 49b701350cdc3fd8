/*
 * Builds the app's Material 3 theme from the palette in Color.kt. Two fixed schemes are created
 * once. WlockTheme picks one of them or a wallpaper-based scheme, tints the status bar to match,
 * and wraps its content in MaterialTheme with WlockTypography. The scheme is chosen first because
 * both the status-bar side effect and MaterialTheme read the same colors value.
 */
package com.mirenex.wlock.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Created once and shared by every WlockTheme call; roles not named here keep lightColorScheme's
 * defaults.
 */
private val LightScheme = lightColorScheme(
    primary = FlPrimaryLight,
    onPrimary = FlOnPrimaryLight,
    primaryContainer = FlPrimaryContainerLight,
    onPrimaryContainer = FlOnPrimaryContainerLight,
    secondary = FlSecondaryLight,
    onSecondary = FlOnSecondaryLight,
    secondaryContainer = FlSecondaryContainerLight,
    onSecondaryContainer = FlOnSecondaryContainerLight,
    tertiary = FlTertiaryLight,
    onTertiary = FlOnTertiaryLight,
    tertiaryContainer = FlTertiaryContainerLight,
    onTertiaryContainer = FlOnTertiaryContainerLight,
    background = FlBackgroundLight,
    onBackground = FlOnBackgroundLight,
    surface = FlSurfaceLight,
    onSurface = FlOnSurfaceLight,
    surfaceVariant = FlSurfaceVariantLight,
    onSurfaceVariant = FlOnSurfaceVariantLight,
    error = FlErrorLight,
    onError = FlOnErrorLight,
    outline = FlOutlineLight,
    surfaceContainer = FlSurfaceContainerLight,
    surfaceContainerHigh = FlSurfaceContainerHighLight,
)

private val DarkScheme = darkColorScheme(
    primary = FlPrimaryDark,
    onPrimary = FlOnPrimaryDark,
    primaryContainer = FlPrimaryContainerDark,
    onPrimaryContainer = FlOnPrimaryContainerDark,
    secondary = FlSecondaryDark,
    onSecondary = FlOnSecondaryDark,
    secondaryContainer = FlSecondaryContainerDark,
    onSecondaryContainer = FlOnSecondaryContainerDark,
    tertiary = FlTertiaryDark,
    onTertiary = FlOnTertiaryDark,
    tertiaryContainer = FlTertiaryContainerDark,
    onTertiaryContainer = FlOnTertiaryContainerDark,
    background = FlBackgroundDark,
    onBackground = FlOnBackgroundDark,
    surface = FlSurfaceDark,
    onSurface = FlOnSurfaceDark,
    surfaceVariant = FlSurfaceVariantDark,
    onSurfaceVariant = FlOnSurfaceVariantDark,
    error = FlErrorDark,
    onError = FlOnErrorDark,
    outline = FlOutlineDark,
    surfaceContainer = FlSurfaceContainerDark,
    surfaceContainerHigh = FlSurfaceContainerHighDark,
)

/**
 * App theme.
 *
 * [dynamicColor] (off by default) uses the wallpaper-derived palette on
 * Android 12+ instead of the fixed light/dark schemes.
 */
@Composable
fun WlockTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Dynamic color wins only when it is requested and the device runs Android 12 (S) or later. On
    // older devices the flag is ignored and darkTheme picks the fixed scheme. For example,
    // dynamicColor=true on API 30 with darkTheme=true yields DarkScheme.
    val colors = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val ctx = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(ctx) else dynamicLightColorScheme(ctx)
        }
        darkTheme -> DarkScheme
        else -> LightScheme
    }

    val view = LocalView.current
    // Edit mode is the layout preview, where the view's context is not an Activity, so the window
    // code is skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the status bar follows the current
        // colors and darkTheme whenever they change.
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = colors.background.toArgb()
            // Light status-bar appearance draws dark icons, so it is turned on only for the light
            // theme, whose background is light.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
        }
    }

    MaterialTheme(
        colorScheme = colors,
        typography = WlockTypography,
        content = content,
    )
}
