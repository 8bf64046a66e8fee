/*
 * Captures haptics, workspace state, the route list and the try-on car id, picker flag and query
 * states into a callback taking a car id. Callers supply only the id, and openTryOn receives every
 * captured value plus that id.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

internal class OpenTryOnAction(
    private val haptics: HapticFeedback,
    private val state: StudioWorkspaceState,
    private val tryOnCarId: MutableState<String>,
    private val routes: MutableState<ArrayList<String>>,
    private val chooseTryOnCar: MutableState<Boolean>,
    private val tryOnCarQuery: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(carId: String) {
        openTryOn(haptics, state, tryOnCarId, routes, chooseTryOnCar, tryOnCarQuery, carId)
    }
}
