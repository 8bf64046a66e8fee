/*
 * Given an access token, asks the API to poll Telegram deletion for the held challenge and returns
 * its result.
 */
package ru.rennono.inucar.ui

import ru.rennono.inucar.data.TelegramChallenge

internal class TelegramPoll(
    private val model: InUCarViewModel, private val challenge: TelegramChallenge
) : suspend (String) -> Boolean {
    override suspend fun invoke(accessToken: String): Boolean =
        model.api.pollTelegramDeletion(accessToken, challenge)
}
