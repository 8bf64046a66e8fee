/*
 * Given an access token, asks the API to confirm deletion of the step's email address using the
 * stored code.
 */
package ru.rennono.inucar.ui

import ru.rennono.inucar.feature.account.DeletionStep

internal class ConfirmEmailStep(
    private val model: InUCarViewModel, private val step: DeletionStep.Email, private val code: String
) : suspend (String) -> Unit {

    override suspend fun invoke(accessToken: String) {
        model.api.confirmEmailDeletion(accessToken, step.address, code)
    }
}
