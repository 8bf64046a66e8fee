package ru.rennono.inucar.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.ui.wiring.WiringScope

/**
 * The active account's local store; null when none is provided.
 */
internal val LocalAccountRecords = staticCompositionLocalOf<LocalRecords?> { null }

/**
 * Wakes the account's sync; the default does nothing and reports false.
 */
internal val LocalStudioSync = staticCompositionLocalOf<suspend () -> Boolean> { { false } }

/**
 * The current wiring scope; null when none is provided.
 */
internal val LocalFrameScope = staticCompositionLocalOf<WiringScope?> { null }
