/*
 * Binds a session handle so callers pass only the action for AccountWiring.withSession.
 */
package ru.rennono.inucar.ui.wiring

import ru.rennono.inucar.data.SessionHandle

internal class ReportSessionRunner(private val handle: SessionHandle) {
    suspend operator fun invoke(action: suspend (String) -> Unit) {
        AccountWiring.withSession(handle, action)
    }
}
