package com.mirenex.wlock.ui.theme

import androidx.compose.material3.Typography

/** Шрифтовая схема приложения: стандартная Material 3. */
val WlockTypography = Typography()
