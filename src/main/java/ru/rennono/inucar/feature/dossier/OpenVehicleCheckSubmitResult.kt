/*
 * Builds a deferred action: the returned lambda passes the captured identity, purchase flag,
 * target and state holders to OpenVehicleCheckSubmit.current only when invoked.
 */
package ru.rennono.inucar.feature.dossier

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private fun submitResultCheck(
    identity: Triple<VehicleCheckSession?, CheckTarget?, String?>,
    purchase: Boolean,
    target: CheckTarget,
    latestIdentity: State<Triple<VehicleCheckSession?, CheckTarget?, String?>>,
    vin: MutableState<String>,
) = { OpenVehicleCheckSubmit.current(identity, purchase, target, latestIdentity, vin) }
