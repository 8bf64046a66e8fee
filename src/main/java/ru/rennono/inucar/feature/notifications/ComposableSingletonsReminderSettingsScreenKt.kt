package ru.rennono.inucar.feature.notifications

import androidx.compose.runtime.Composable

/**
 * Holds one shared instance of the empty slot lambda, created once.
 */
internal object ComposableSingletonsReminderSettingsScreenKt {

  // Slot content that renders nothing.
  val emptySlot: @Composable (() -> Unit) -> Unit = {}
}
