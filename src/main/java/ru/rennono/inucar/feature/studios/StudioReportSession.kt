package ru.rennono.inucar.feature.studios

import ru.rennono.inucar.data.ApiFailure
import ru.rennono.inucar.data.SessionExpired
import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.data.SessionManager
import ru.rennono.inucar.data.SessionStorageFailure

/** Runs `send` once through this manager's session layer; session errors are mapped. */
internal suspend fun SessionManager.withStudioReportSession(
    handle: SessionHandle,
    send: suspend (token: String) -> Unit,
) = withStudioReportSession({ block -> request(handle, block) }, send)

/** `request` abstracts over the session layer. A 401 leaking from `send` is rethrown as
 *  ApiFailure(401); ApiFailure/SessionExpired/SessionStorageFailure are then mapped to
 *  StudiosHttpException (the failure's status, 410 and 503). There is no retry here. */
internal suspend fun withStudioReportSession(
    request: suspend (suspend (String) -> Unit) -> Unit,
    send: suspend (token: String) -> Unit,
) {
    try {
        request { token ->
            try {
                send(token)
            } catch (terminal: StudiosHttpException) {
                // A 401 leaves request as ApiFailure(401). If request does not handle it, the
                // outer catch turns it back into StudiosHttpException(401).
                if (terminal.status == 401) throw ApiFailure(401, null)
                // Other statuses pass through unchanged, since no outer catch matches
                // StudiosHttpException.
                throw terminal
            }
        }
    } catch (e: ApiFailure) {
        throw StudiosHttpException(e.status)
    } catch (e: SessionExpired) {
        throw StudiosHttpException(410)
    } catch (e: SessionStorageFailure) {
        throw StudiosHttpException(503)
    }
}
