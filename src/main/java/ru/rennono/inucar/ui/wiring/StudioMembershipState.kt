/*
 * Sets a produce-state value to whether a studio membership exists: true when one is already
 * known, otherwise the answer from a fetch, and null when the answer stays unknown.
 */
package ru.rennono.inucar.ui.wiring

import androidx.compose.runtime.ProduceStateScope
import java.util.concurrent.CancellationException

import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.data.StudioMembership

private class StudioMembershipState(
    private val membership: StudioMembership?,
    private val handle: SessionHandle?,
    private val scope: WiringScope,
) {
    suspend operator fun invoke(state: ProduceStateScope<Boolean?>) {
        state.value = if (membership != null) {
            true
        } else if (handle != null && scope.account?.studio == null) {
            // Reached only with a handle and no studio on the scope's account; a non-null fetch
            // gives true, and a null one gives false.
            try {
                val fetched = AccountWiring.withSession(
                    handle,
                    DirectoryWiring.accountApi::studioMembership,
                )
                // A result that arrives after the scope stopped being current is dropped as null.
                if (scope.isCurrent()) fetched != null else null
            } catch (ex: CancellationException) {
                // Cancellation is rethrown so the broad Exception catch below does not swallow it;
                // other failures become null.
                throw ex
            } catch (ex: Exception) {
                null
            }
        } else {
            null
        }
    }
}
