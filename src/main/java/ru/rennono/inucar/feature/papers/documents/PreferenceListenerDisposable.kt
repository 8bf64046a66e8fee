/*
 * Unregisters a SharedPreferences change listener when the owning Compose effect is disposed, so
 * later preference changes no longer reach it.
 */
package ru.rennono.inucar.feature.papers.documents

import android.content.SharedPreferences

import androidx.compose.runtime.DisposableEffectResult

private class PreferenceListenerDisposable(
    private val preferences: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
