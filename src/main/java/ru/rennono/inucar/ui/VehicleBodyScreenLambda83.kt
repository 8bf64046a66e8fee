/*
 * Wraps the vehicle body screen's column content as a function object. It captures the screen's
 * callbacks, mutable UI states, vehicle data, marks and protection maps, the records store and the
 * recognition gateway. It forwards every call, along with the column scope, composer and changed
 * flags, to vehicleBodyScreenAction.
 */
package ru.rennono.inucar.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import ru.rennono.inucar.data.BodyMark
import ru.rennono.inucar.data.BodyZone
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.garage.VehicleRecognitionGateway

/**
 * The captured MutableState objects are the same references the caller holds, so writes made
 * through them are seen by the caller.
 */
internal class VehicleBodyScreenLambda83(
    private val onDismiss: () -> Unit,
    private val selectedZone: MutableState<BodyZone?>,
    private val haptic: HapticFeedback,
    private val pendingMark: MutableState<BodyZone?>,
    private val vehicle: Vehicle,
    private val marksByZone: Map<BodyZone, List<BodyMark>>,
    private val isProtected: Boolean,
    private val zones: List<BodyZone>,
    private val protectionLayers: Map<BodyZone, Map<String, String>>,
    private val expandedZones: Set<BodyZone>,
    private val records: LocalRecords,
    private val layers: List<String>,
    private val pendingLayer: MutableState<Pair<BodyZone, String>?>,
    private val showSheet: MutableState<String?>,
    private val recognizer: VehicleRecognitionGateway,
    private val canRecognize: Boolean,
    private val onRecognized: () -> Unit,
    private val isBusy: MutableState<Boolean>
) : Function3<ColumnScope, Composer, Int, Any?> {
    /**
     * The argument order must match vehicleBodyScreenAction exactly, because several parameters
     * share a type and a swap would still compile: selectedZone and pendingMark, isProtected and
     * canRecognize, and onDismiss and onRecognized.
     */
    override fun invoke(columnScope: ColumnScope, composer: Composer, changed: Int): Any? = vehicleBodyScreenAction(onDismiss, selectedZone, haptic, pendingMark, vehicle, marksByZone, isProtected, zones, protectionLayers, expandedZones, records, layers, pendingLayer, showSheet, recognizer, canRecognize, onRecognized, isBusy, columnScope, composer, changed)
}
