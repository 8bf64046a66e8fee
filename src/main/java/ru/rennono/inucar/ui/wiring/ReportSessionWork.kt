/*
 * Runs a report action through withStudioReportSession with a ReportSessionRunner built on the
 * handle; a null handle throws IllegalStateException before anything runs.
 */
package ru.rennono.inucar.ui.wiring

import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.feature.studios.withStudioReportSession

private class ReportSessionWork(private val handle: SessionHandle?) {
    suspend operator fun invoke(action: suspend (String) -> Unit) {
        withStudioReportSession(ReportSessionRunner(checkNotNull(handle))::invoke, action)
    }
}
