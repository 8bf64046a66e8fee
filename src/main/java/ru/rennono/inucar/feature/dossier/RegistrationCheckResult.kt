/*
 * Holds the outcome of a registration check: the check time, the page text and a screenshot kept
 * as a Base64 string so the class stays serializable. The constructor is private, so instances
 * come only from the two companion factories. capture rejects text that fails
 * verifiedRegistrationResult for the VIN. captureSnapshot keeps the screenshot either way and
 * marks the VIN verified only when verification succeeds.
 */
package ru.rennono.inucar.feature.dossier

import java.util.Base64
import kotlinx.serialization.Serializable
import ru.rennono.inucar.feature.garage.isFullVin

/**
 * Результат проверки регистрации авто: текст страницы и её скриншот в Base64.
 */
@Serializable
data class RegistrationCheckResult private constructor(
    val checkedAt: String,
    val text: String?,
    private val screenshotBase64: String,
    /** VIN, для которого верификация подтверждена. */
    private val verifiedVin: String? = null,
    /** VIN, для которого скриншот был захвачен. */
    private val capturedForVin: String? = null,
    /** Текст, прошедший верификацию для VIN; если его нет, проверяется [text]. */
    private val verificationText: String? = null,
) {
    /**
     * Decodes on each call and returns a new array each time; it throws IllegalArgumentException
     * if the stored string is not valid Base64.
     */
    fun screenshot(): ByteArray = Base64.getDecoder().decode(screenshotBase64)

    /** Верификация подтверждена для этого VIN, и сохранённый текст снова проходит проверку. */
    fun isVerifiedFor(vin: String?): Boolean =
        vin != null &&
            verifiedVin == vin &&
            verifiedRegistrationResult(
                reportVin = vin,
                fieldVin = vin,
                resultBlocks = listOfNotNull(verificationText ?: text),
            ) != null

    /**
     * Only captureSnapshot sets capturedForVin, so a result built by capture always answers false
     * here.
     */
    fun isSnapshotFor(vin: String): Boolean = capturedForVin == vin

    companion object {
        fun capture(
            checkedAt: String,
            vin: String,
            text: String,
            screenshot: ByteArray,
        ): RegistrationCheckResult {
            // Throws IllegalArgumentException on an empty screenshot or on text that fails
            // verification, with the VIN passed as both report and field VIN.
            require(screenshot.isNotEmpty() && verifiedRegistrationResult(vin, vin, listOf(text)) != null)

            return RegistrationCheckResult(
                checkedAt = checkedAt,
                text = text,
                screenshotBase64 = Base64.getEncoder().encodeToString(screenshot),
                verifiedVin = vin,
            )
        }

        fun captureSnapshot(
            checkedAt: String,
            vin: String,
            text: String?,
            verificationText: String?,
            screenshot: ByteArray,
        ): RegistrationCheckResult {
            // Unlike capture, this requires a full VIN but accepts text that does not pass
            // verification.
            require(isFullVin(vin) && screenshot.isNotEmpty())
            // The result sets both verifiedVin and the stored verificationText, so the two are
            // either both present or both null.
            val parsed = verifiedRegistrationResult(vin, vin, listOfNotNull(verificationText))
            return RegistrationCheckResult(
                checkedAt = checkedAt,
                text = text?.takeIf(String::isNotBlank),
                screenshotBase64 = Base64.getEncoder().encodeToString(screenshot),
                verifiedVin = if (parsed != null) vin else null,
                capturedForVin = vin,
                verificationText = parsed,
            )
        }
    }
}
