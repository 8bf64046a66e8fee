package ru.rennono.inucar.feature.dossier

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

/**
 * Captures the result shown in the registration WebView and hands it to [onSave].
 *
 * A failed capture on a ready page or a failed save sets [saveFailed]; [saving] is reset in every case.
 */
internal class RegistrationResultSaver(
    private val view: RegistrationWebView,
    private val onSave: suspend (RegistrationCheckResult) -> Unit,
    private val pageState: MutableState<RegistrationPageState>,
    private val saveFailed: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
) {
    /** Captures the current result and persists it. */
    internal suspend fun run() {
        try {
            val result = view.captureResult()
            if (result == null) {
                // A null capture only counts as a failure once the page is ready, so a capture
                // taken while the page is still loading leaves saveFailed untouched.
                if (pageState.value == RegistrationPageState.Ready) saveFailed.value = true
            } else {
                onSave(result)
            }
        } catch (cause: CancellationException) {
            // Cancellation is rethrown rather than reported, so a cancelled save never sets
            // saveFailed.
            throw cause
        } catch (_: Throwable) {
            saveFailed.value = true
        } finally {
            // Runs on success, failure and cancellation alike, so the saving indicator can never
            // stay stuck.
            saving.value = false
        }
    }
}
