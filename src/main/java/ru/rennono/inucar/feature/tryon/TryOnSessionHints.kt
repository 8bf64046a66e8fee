/*
 * Holds one process-wide vehicle hint, tagged with a generation string, and exposes it as a
 * read-only StateFlow.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.rennono.inucar.feature.service.ServiceVehicleHint

object TryOnSessionHints {
    private val current = MutableStateFlow<Pair<String, ServiceVehicleHint>?>(null)
    val state = current.asStateFlow()
    fun confirm(generation: String, fields: TryOnVehicleFields) {
        // When the fields give no hint, this returns early and the current value stays as it is.
        current.value = fields.toVehicleHint()?.let { generation to it }
            ?: return
    }

    fun retain(generation: String) {
        // Clears the hint unless it was confirmed under this generation.
        current.update { value -> value?.takeIf { it.first == generation } }
    }
}
