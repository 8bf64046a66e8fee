package ru.rennono.inucar.feature.europrotocol

/**
 * Исход сканирования бланка.
 */
sealed interface EuroScanOutcome {
    /** удалось — распознанные строки */
    data class Recognized(val lines: List<String>) : EuroScanOutcome

    /** не удалось */
    data object Failed : EuroScanOutcome

    /** отмена */
    data object Cancelled : EuroScanOutcome
}
