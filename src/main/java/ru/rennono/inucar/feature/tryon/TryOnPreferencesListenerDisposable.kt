/*
 * Unregisters a SharedPreferences change listener when a Compose DisposableEffect leaves
 * composition, undoing the earlier registration.
 */
package ru.rennono.inucar.feature.tryon

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

internal class TryOnPreferencesListenerDisposable(
    private val preferences: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
