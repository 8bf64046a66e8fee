/*
 * Provides an increased-contrast flag to composition, which reads false unless a provider sets it.
 */
package ru.rennono.inucar.ui.design

import androidx.compose.runtime.staticCompositionLocalOf

internal val LocalInUCarIncreasedContrast = staticCompositionLocalOf<Boolean> { false }
