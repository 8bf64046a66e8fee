/*
 * Carries optional policy and registration strings, which applyTo merges into a copy of an
 * EuroDriver.
 */
package ru.rennono.inucar.feature.europrotocol

import java.time.LocalDate

/**
 * Данные полиса и свидетельства о регистрации.
 * Пустое или непрочитанное поле не затрагивает текущее значение водителя.
 */
data class EuroVehiclePapers(
    val insurer: String? = null,
    val policy: String? = null,
    val policyEnd: String? = null,
    val registration: String? = null,
) {
    internal fun applyTo(driver: EuroDriver): EuroDriver {
        // Parse failure yields null, so driver.policyEnd is kept; for example, "  " trims to
        // empty, fails parsing, and changes nothing.
        val importedPolicy = policyEnd?.trim()?.let { value ->
            runCatching { LocalDate.parse(value, paperDateFormat) }.getOrNull()?.euroPaperDate()
        }
        // Each text field passes through importValue with its own number, and ifEmpty keeps the
        // driver's value on empty output.
        return driver.copy(
            insurer = insurer.importValue(480).ifEmpty { driver.insurer },
            policy = policy.importValue(25).ifEmpty { driver.policy },
            policyEnd = importedPolicy ?: driver.policyEnd,
            registration = registration.importValue(16).ifEmpty { driver.registration },
        )
    }
}
