/*
 * Removes the given listener from location updates when its Compose effect is disposed; with a
 * null manager, disposing does nothing.
 */
package ru.rennono.inucar.feature.europrotocol

import android.location.LocationManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.location.LocationListenerCompat

internal class EuroCameraLocationDisposable(
    private val manager: LocationManager?,
    private val listener: LocationListenerCompat
) : DisposableEffectResult {
    override fun dispose() {
        manager?.removeUpdates(listener)
    }
}
