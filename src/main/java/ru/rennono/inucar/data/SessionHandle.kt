/*
 * Holds one session's mutable state: its stored record, current access, a supervisor job, a
 * pending refresh result and an optional uncommitted session-and-access pair.
 */
package ru.rennono.inucar.data

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.SupervisorJob

class SessionHandle internal constructor(
    internal var stored: StoredSession,
    internal var access: Access? = null,
) {
    internal val lifetime: CompletableJob = SupervisorJob()
    internal var refresh: Deferred<Access>? = null
    internal var uncommitted: Pair<StoredSession, Access>? = null
    /**
     * Captured once at construction, so it keeps the first account id even if stored is later
     * replaced.
     */
    val accountId: String = stored.account.id
}
