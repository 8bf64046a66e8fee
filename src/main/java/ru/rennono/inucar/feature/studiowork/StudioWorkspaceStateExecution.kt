/*
 * Runs one workspace stage and turns any failure into a user-facing notice string resource,
 * recording which stage failed. Cancellation is rethrown unchanged so coroutine cancellation still
 * propagates, and busy is cleared on every exit path. A notice already set before the call also
 * stops onSuccess from running.
 */
package ru.rennono.inucar.feature.studiowork

import java.util.concurrent.CancellationException

import ru.rennono.inucar.R

internal suspend fun StudioWorkspaceState.executeStage(
    stageOrderId: String,
    errorResId: Int,
    signError: Boolean,
    action: suspend () -> Unit,
    onSuccess: () -> Unit
) {
    try {
        action()
    } catch (error: CancellationException) {
        // The finally block still clears busy before this rethrow leaves the function, so
        // onSuccess is never reached.
        throw error
    } catch (error: Exception) {
        failedStageOrderId = stageOrderId
        notice = when (error) {
            is StudioCarPhotoWriteException -> R.string.sw_car_photo_save_failed
            is StudioSignedPdfMissing -> R.string.sw_signed_pdf_loading
            is StudioInvalidSignedPdf -> R.string.sw_remote_sign_pdf_error
            is StudioLogoFileException -> R.string.sw_company_logo_file_error
            else -> if (signError) remoteSignError(error) else errorResId
        }
    } finally {
        busy = false
    }
    // Success callback only runs when no failure notice was recorded
    if (notice == null) onSuccess()
}
