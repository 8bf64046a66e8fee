@file:JvmName("VehicleCheckConsentKt")

package ru.rennono.inucar.feature.dossier

import java.text.Normalizer
import java.util.concurrent.CancellationException

import ru.rennono.inucar.data.apiJson

internal const val VEHICLE_CHECK_CONSENT_VERSION = "2026-12-04"

private val vehicleLabel = Regex("^[\\p{L}\\p{N} .-]{1,60}$")

/** Decode the consent carried by a [ConsentReply] body. */
internal fun decodeVehicleCheckConsent(raw: String): VehicleCheckConsent? =
    apiJson.decodeFromString<ConsentReply>(raw).consent

/**
 * Request body that sends only the current consent document version.
 */
internal fun vehicleCheckConsentBody(): String = apiJson.encodeToString(
    ConsentUpdate.serializer(),
    ConsentUpdate(VEHICLE_CHECK_CONSENT_VERSION),
)

/**
 * Trimmed and NFC-normalized before matching, so 1 to 60 letters, digits, spaces, dots or hyphens
 * pass; anything else becomes null.
 */
private fun vehicleCheckDetailsClean(value: String?): String? = value?.trim()?.let {
    Normalizer.normalize(it, Normalizer.Form.NFC)
}?.takeIf { it.matches(vehicleLabel) }

/** Normalize user-entered vehicle make, model and year; null when nothing valid remains. */
internal fun vehicleCheckDetails(
    make: String?,
    model: String?,
    year: Int?,
): CheckVehicleDetails? {
    val details = CheckVehicleDetails(
        make = vehicleCheckDetailsClean(make),
        model = vehicleCheckDetailsClean(model),
        year = year?.takeIf { it in 1886..2100 },
    )
    // Null only when make, model and year are all missing or invalid.
    return details.takeUnless { it.make == null && it.model == null && it.year == null }
}

/**
 * Updates and saves the consent, then starts the check only with a current consent.
 * Returns Obsolete whenever [isCurrent] turns false; if the start reports that consent is
 * required again, the saved consent is cleared.
 */
internal suspend fun authorizeVehicleCheck(
    accepting: Boolean,
    update: suspend (Boolean) -> VehicleCheckConsent?,
    isCurrent: () -> Boolean,
    save: suspend (VehicleCheckConsent?) -> Unit,
    start: suspend (String) -> CheckReply?,
): CheckStartOutcome {
    if (!isCurrent()) return CheckStartOutcome.Obsolete

    val consent = try {
        update(accepting)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        return if (isCurrent()) {
            CheckStartOutcome.ConsentFailed
        } else {
            CheckStartOutcome.Obsolete
        }
    }
    // isCurrent is checked again after each suspending call, because it can turn false while
    // suspended.
    if (!isCurrent()) return CheckStartOutcome.Obsolete

    // The returned consent is saved even when it is null or stale.
    save(consent)
    if (!isCurrent()) return CheckStartOutcome.Obsolete
    // When accepting, a missing or stale consent means the acceptance was not recorded; otherwise
    // the user still has to accept.
    if (consent?.isCurrent != true) {
        return if (accepting) {
            CheckStartOutcome.ConsentFailed
        } else {
            CheckStartOutcome.ConsentRequired
        }
    }

    val report = try {
        start(consent.version)
    } catch (_: VehicleCheckConsentRequired) {
        if (!isCurrent()) return CheckStartOutcome.Obsolete
        save(null)
        return CheckStartOutcome.ConsentRequired
    } ?: return CheckStartOutcome.Obsolete
    if (!isCurrent()) return CheckStartOutcome.Obsolete
    return CheckStartOutcome.Started(report)
}
