/*
 * Click action that passes the held summary's id to onOpen when invoked.
 */
package ru.rennono.inucar.feature.studiowork.chat

internal class ChatOpenAction(
    private val onOpen: (String) -> Unit,
    private val summary: ChatSummary,
) : () -> Unit {
    override fun invoke() {
        onOpen(summary.id)
    }
}
