/*
 * Keeps one observable Compose state slot per LocalRecords, holding the running or latest vehicle
 * data refresh for a vehicle id, normalized VIN and generation. refresh switches to the main
 * dispatcher and joins or skips matching work. Otherwise it cancels whatever request the slot
 * holds and launches a lazy job that decodes locally, classifies the number and loads data,
 * writing the result only while that job still owns the slot. status reads the slot back for one
 * target. The map has weak keys, so slots do not keep their stores alive.
 */
package ru.rennono.inucar.feature.dossier

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.time.Instant
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.garage.ownerNumberKey
import ru.rennono.inucar.feature.garage.ownerNumberKind
import ru.rennono.inucar.feature.handbook.VinDecoder

/**
 * Tracks the running or last finished vehicle data refresh per local record store.
 */
internal object VehicleVinRefresh {
    /**
     * Equality of this key decides whether status and refresh refer to the same refresh; vin
     * always holds the ownerNumberKey form, so differently formatted raw VINs match.
     */
    private data class Target(val vehicleId: String, val vin: String, val generation: String?)

    /**
     * request is non-null only while a launched job owns the slot, and emptyAnswerAt is set only
     * for a NotFound phase.
     */
    private data class Refresh(
        val target: Target,
        val phase: VehicleDataPhase,
        val allowNetwork: Boolean,
        val request: Job? = null,
        val emptyAnswerAt: Instant? = null,
    )

    private val byRecords = WeakHashMap<LocalRecords, MutableState<Refresh?>>()

    /**
     * Gives null when nothing is stored or the stored refresh is for another target, for example
     * the same VIN with a different generation.
     */
    fun status(
        local: LocalRecords,
        vehicleId: String,
        vin: String,
        generation: String? = null,
    ): VehicleDataPhase? = state(local).value
        ?.takeIf { it.target == Target(vehicleId, ownerNumberKey(vin), generation) }
        ?.phase

    suspend fun refresh(
        local: LocalRecords,
        vehicleId: String,
        rawVin: String,
        isCurrent: () -> Boolean,
        context: Context? = null,
        force: Boolean = true,
        allowNetwork: Boolean = true,
        requestScope: CoroutineScope? = null,
        generation: String? = null,
        fetch: suspend (String) -> Map<String, String> = VpicSource::facts,
    ) = withContext(Dispatchers.Main.immediate) {
        if (!isCurrent()) return@withContext
        val state = state(local)
        val normalized = ownerNumberKey(rawVin)
        val target = Target(vehicleId, normalized, generation)
        state.value?.takeIf { it.target == target }?.let { refresh ->
            refresh.request?.let { request ->
                // An active request for the same target and network setting is joined instead of duplicated.
                val requestMatchesTransport = refresh.allowNetwork == allowNetwork
                if (request.isActive && requestMatchesTransport) {
                    request.join()
                    return@withContext
                }
            }
            // Without force, an empty answer is kept for a day.
            if (!force && refresh.emptyAnswerAt?.plusSeconds(86_400)?.isAfter(Instant.now()) == true) {
                return@withContext
            }
        }
        // Whatever request is still stored is cancelled here, whether it was for another target or
        // another network setting; the Refresh written below replaces it, so that job's ownership
        // checks fail and it cannot overwrite or clear the slot.
        state.value?.request?.cancel()
        // A blank VIN clears the slot and launches nothing.
        if (rawVin.isBlank()) {
            state.value = null
            return@withContext
        }
        // The job starts lazily so that the slot already holds it before its body runs; an eager
        // start on Main.immediate could run the body first, and stillCurrent would then fail at
        // once.
        val job = (requestScope ?: this).launch(Dispatchers.Main.immediate, CoroutineStart.LAZY) {
            val task = currentCoroutineContext()
            val request = task[Job]
            // Ownership test: the job is still active, the slot still names this job, and the
            // caller still considers the request current.
            fun stillCurrent() = task.isActive && state.value?.request == request && isCurrent()
            fun cleanup() {
                if (state.value?.request == request) state.value = null
            }
            try {
                if (!stillCurrent()) return@launch
                context?.let { safe ->
                    val result = withContext(Dispatchers.IO) {
                        VinDecoder.decode(safe, rawVin)
                    }
                    // Locally recognized facts are cached before the data is loaded.
                    if (result.isRecognized) cacheLocalVehicleFacts(local, vehicleId, rawVin, result, ::stillCurrent)
                }
                // Frame numbers and unrecognized numbers get a phase without loading; only a VIN
                // goes through loadVehicleData.
                val verified = ownerNumberKind(rawVin).let { kind ->
                    when (kind) {
                        VinDecoder.Kind.FRAME_NUMBER -> VehicleDataPhase.Frame
                        VinDecoder.Kind.UNRECOGNIZED -> VehicleDataPhase.Invalid
                        VinDecoder.Kind.VIN -> loadVehicleData(
                            local,
                            vehicleId,
                            normalized,
                            force = force,
                            fetch = fetch,
                            isCurrent = ::stillCurrent,
                            allowNetwork = allowNetwork,
                        )
                    }
                }
                // The stored result has no request, which releases ownership; a NotFound answer is
                // timestamped so the day-long skip above can apply when force is false.
                if (stillCurrent()) state.value = Refresh(
                    target = target,
                    phase = verified,
                    allowNetwork = allowNetwork,
                    emptyAnswerAt = if (verified == VehicleDataPhase.NotFound) Instant.now() else null,
                )
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so it ends the job and is not recorded as NoAnswer.
                throw cancelled
            } catch (e: Exception) {
                if (stillCurrent()) state.value = Refresh(target, VehicleDataPhase.NoAnswer, allowNetwork)
            } finally {
                // Release the slot if this request still owns it.
                cleanup()
            }
            Unit
        }
        state.value = Refresh(target, VehicleDataPhase.Loading, allowNetwork, job)
        job.start()
        job.join()
        if (state.value?.request == job && job.isCompleted) {
            state.value = null
        }
    }

    /**
     * The first lookup for a store creates its slot with null, which status reads as no phase.
     */
    private fun state(local: LocalRecords): MutableState<Refresh?> =
        byRecords.getOrPut(local) { mutableStateOf(null) }
}
