/*
 * Produces a vehicle report for a try-on photo by reading the frame, optionally sending a redacted
 * copy to a remote request within 20 seconds, and otherwise falling back to local scene analysis.
 * Authorization captured at the start, plus photo and owner checks repeated after each suspension,
 * decide whether results are discarded.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Recognizes the vehicle in a try-on photo. An authorized user first gets a
 * report from the remote request; when it is unavailable, the local scene
 * analysis supplies the report instead.
 */
class ManagedVehicleRecognition(
    private val isAuthorized: () -> Boolean,
    internal val request: suspend (TryOnVehicleSource, ByteArray, () -> Boolean) -> TryOnVehicleReport,
    private val redact: suspend (ByteArray) -> ByteArray? = { photoJpeg -> redactRecognitionPhoto(photoJpeg) },
    private val analyzeLocally: suspend (ByteArray) -> LocalVehicleScene? = { photoJpeg ->
        analyzeVehiclePhoto(photoJpeg)
    },
    private val isCurrentOwner: (() -> Boolean)? = null,
) {
    suspend fun recognize(
        source: TryOnVehicleSource,
        isCurrentPhoto: () -> Boolean = { true },
        readPhoto: suspend () -> ByteArray?,
    ): TryOnVehicleReport {
        val unavailable = TryOnVehicleReport(source)
        if (!isCurrentPhoto()) return unavailable
        if (isCurrentOwner?.invoke() == false) return unavailable
        // Remote recognition is only allowed if the user was authorized when recognition started.
        val allowRemote = isAuthorized()

        // Without an owner check, a run that started unauthorized stays current, while one that
        // started authorized stops being current once authorization is lost.
        fun current(): Boolean = isCurrentPhoto() &&
            (isCurrentOwner?.invoke() ?: (!allowRemote || isAuthorized()))

        // Sending needs authorization both at start and now, so logging in mid-run does not enable
        // upload.
        fun canSend(): Boolean = allowRemote && isCurrentPhoto() &&
            (isCurrentOwner?.invoke() ?: true) && isAuthorized()

        // An empty byte array is handled like a failed read.
        val frame = loadForTryOn { readPhoto()?.takeIf(ByteArray::isNotEmpty) }.getOrNull()
        currentCoroutineContext().ensureActive()
        if (!current()) return unavailable
        // A missing frame still yields a scene report with a null scene, not the bare unavailable
        // report.
        if (frame == null) return sceneVehicleReport(source, scene = null)

        if (canSend()) {
            // On timeout the result is null and control falls through to local analysis.
            val hubReport = withTimeoutOrNull(20_000L) {
                loadForTryOn {
                    // Only the redacted bytes reach the request; if redaction fails, the remote
                    // step is skipped.
                    val redacted = redact(frame) ?: return@loadForTryOn null
                    currentCoroutineContext().ensureActive()
                    if (!canSend()) return@loadForTryOn null
                    request(source, redacted, ::canSend)
                }.getOrNull()
            }
            currentCoroutineContext().ensureActive()
            if (!current()) return unavailable
            // A remote report is rejected if it names another source or is Unavailable.
            if (hubReport != null && hubReport.source == source &&
                hubReport.status != TryOnRecognitionStatus.Unavailable && canSend()
            ) {
                return hubReport
            }
        }

        val scene = loadForTryOn { analyzeLocally(frame) }.getOrNull()
        currentCoroutineContext().ensureActive()
        return if (!current()) unavailable else sceneVehicleReport(source, scene)
    }

    companion object {
        /**
         * Because isAuthorized returns false, canSend is false and request is never invoked.
         */
        fun onDevice(isCurrentOwner: () -> Boolean = { true }) = ManagedVehicleRecognition(
            isAuthorized = { false },
            request = { _, _, _ -> error("On-device recognition has no transport") },
            isCurrentOwner = isCurrentOwner,
        )
    }
}
