package ru.rennono.inucar.feature.europrotocol

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

/**
 * Результат сканирования бланка, переживающий перерисовку. Скан помечается формой, что его
 * запросила, и потребитель забирает только свой.
 */
class EuroScanResultState : ViewModel() {
    private var result: Pair<String, EuroScanOutcome>? by mutableStateOf(null)

    fun outcomeFor(form: String): EuroScanOutcome? = result?.takeIf { it.first == form }?.second

    /** Отмена не сохраняется; очистка — через [clear]. */
    fun set(form: String, outcome: EuroScanOutcome) {
        // Cancelled keeps whatever was stored, so an earlier scan survives a cancelled retry.
        if (outcome != EuroScanOutcome.Cancelled) result = form to outcome
    }

    fun clear(form: String) {
        // Another form's stored scan is left untouched.
        if (result?.first == form) result = null
    }
}
