package ru.rennono.inucar.feature.handbook

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The navigation slot the handbook is shown in (the shell's personal slot); the handbook keeps one
 * saved path per slot. Null outside the shell.
 */
val LocalGuideNavigationSlot: ProvidableCompositionLocal<String?> = staticCompositionLocalOf { null }
