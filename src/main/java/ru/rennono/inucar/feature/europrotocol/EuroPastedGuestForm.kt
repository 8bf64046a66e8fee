package ru.rennono.inucar.feature.europrotocol

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

/**
 * Holds the pasted guest [visit] as observable Compose state; `null` until one is set.
 */
class EuroPastedGuestForm : ViewModel() {
    /**
     * Assigning a value unequal to the current one recomposes composables that read it.
     */
    var visit by mutableStateOf<EuroGuestVisit?>(null)
}
