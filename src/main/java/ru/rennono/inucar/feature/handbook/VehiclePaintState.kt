/*
 * Holds Compose-observable paint state for one vehicle, backed by LocalRecords. observe imports
 * legacy data, then collects the paint section and picks the entry whose vehicleId matches
 * ignoring case. save writes through PaintBook and takes on the returned selection. With no
 * records store, observe returns at once, save returns false, and loading stays true.
 */
package ru.rennono.inucar.feature.handbook

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException
import ru.rennono.inucar.data.local.LocalRecords

class VehiclePaintState(
    private val records: LocalRecords?,
    val vehicle: PaintVehicle,
) {
    var selection by mutableStateOf<PaintSelection?>(null)
        private set
    var loading by mutableStateOf(true)
        private set
    var saving by mutableStateOf(false)
        private set
    var hasError by mutableStateOf(false)
        private set

    /**
     * Suspends while the section flow emits. Only IOException and IllegalArgumentException are
     * absorbed, so a failed import still lets collection start.
     */
    suspend fun observe(filesDir: File) {
        val store = records ?: return
        val imported = try {
            PaintBook.importLegacy(store, filesDir)
            true
        } catch (_: IOException) {
            false
        } catch (_: IllegalArgumentException) {
            false
        }
        hasError = !imported
        try {
            store.observeSection("paint").collect { rows ->
                // A payload that cannot be read marks an error but keeps collecting.
                val all = runCatching {
                    // Only the header row is decoded; with no such row, read receives null.
                    PaintBook.read(rows.firstOrNull { it.id == PaintBook.headerId }?.payload)
                }.getOrElse { thrown ->
                    if (thrown is IOException || thrown is IllegalArgumentException) null else throw thrown
                }
                if (all != null) {
                    // No matching vehicle leaves selection null.
                    selection = all.firstOrNull { it.vehicleId.equals(vehicle.id, ignoreCase = true) }
                } else {
                    hasError = true
                }
                loading = false
            }
        } catch (_: IOException) {
            hasError = true
            loading = false
        } catch (_: IllegalArgumentException) {
            hasError = true
            loading = false
        }
    }

    suspend fun save(newSelection: PaintSelection): Boolean {
        val store = records ?: return false
        // A save before the first emission, or during another save, returns false without changing
        // state.
        if (loading || saving || !newSelection.isValid) return false
        saving = true
        try {
            val result = runCatching { PaintBook.save(store, newSelection) }
                .getOrElse { thrown ->
                    if (thrown is IOException || thrown is IllegalArgumentException) null else throw thrown
                }
            // On failure the previous selection stays.
            result?.let { selection = it }
            hasError = result == null
            return result != null
        } finally {
            saving = false
        }
    }
}
