/*
 * Confirms email-based account deletion through a session-wrapped API call, then completes the
 * deletion for the same session handle.
 */
package ru.rennono.inucar.ui

import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.feature.account.DeletionStep
import ru.rennono.inucar.ui.wiring.AccountWiring

internal class EmailDeletionTask(
    private val handle: SessionHandle,
    private val model: InUCarViewModel,
    private val step: DeletionStep.Email,
    private val code: String
) {
    suspend fun run() {
        AccountWiring.withSession(handle, ConfirmEmailStep(model, step, code))
        // Reached only if the confirmation call returns without throwing.
        model.completeDeletion(handle)
    }
}
