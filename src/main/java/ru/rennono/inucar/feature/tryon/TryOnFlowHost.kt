/*
 * Keeps one Binding per records and session pair inside a ViewModel. The Binding wires a shared
 * TryOnApi into a try-on flow and a share flow, all running in a child coroutine scope. A repeat
 * bind with the same records and handle reuses the Binding and only swaps its token and refresh
 * callbacks. Otherwise the old job, session listener and network callback are torn down first.
 * Network availability and the end of the session lifetime both feed into the active Binding, and
 * onCleared tears everything down.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.data.local.LocalRecords

class TryOnFlowHost : ViewModel() {
    private var bound: Binding? = null
    private var local: LocalRecords? = null
    private var job: Job? = null
    private var sessionCancellation: DisposableHandle? = null
    private var stopMonitoring: (() -> Unit)? = null
    private var referenceRefreshAt: Long? = null

    fun bind(
        context: Context,
        records: LocalRecords?,
        token: suspend () -> String?,
        operations: TryOnOperationStore,
        refreshAfterUnauthorized: suspend (String, String) -> String?,
        handle: SessionHandle?,
    ): Binding {
        // Both checks compare by identity, so passing new but equal objects rebuilds the Binding,
        // and two nulls count as a match.
        bound?.takeIf { local === records && it.handle === handle }?.also {
            it.token = token
            it.refreshAfterUnauthorized = refreshAfterUnauthorized
            return it
        }
        clearBinding()
        local = records
        // As a SupervisorJob whose parent is the ViewModel's job, it is cancelled with
        // viewModelScope, and one failing child coroutine does not cancel its siblings.
        val binding = SupervisorJob(viewModelScope.coroutineContext[Job]).also { job = it }
        val scope = CoroutineScope(viewModelScope.coroutineContext + binding)
        // When the session's lifetime completes, every coroutine started for this Binding is
        // cancelled.
        sessionCancellation = handle?.lifetime?.invokeOnCompletion { binding.cancel() }
        val value = Binding(
            token = token,
            owner = records?.accountId,
            handle = handle,
            operations = operations,
            shareStore = tryOnShareStore(context),
            scope = scope,
            refreshAfterUnauthorized = refreshAfterUnauthorized,
            scheduleReconciliation = {
                runCatching { TryOnBackground.enqueue(context, it) }
            },
            scheduleShare = {
                runCatching { TryOnBackground.enqueueShare(context, it) }
            },
            onCompletion = {
                scope.launch(Dispatchers.IO) {
                    // The predicate lets the notice code check whether this Binding is still alive
                    // before acting.
                    TryOnNotices.complete(context, it) { binding.isActive }
                }
            },
        )
        bound = value
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val owner = value.owner
        // Pending shares are restored right away for a known owner, and again on each network
        // availability.
        owner?.let { value.shares.restore(it) }
        if (manager != null && owner != null) {
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    scope.launch {
                        value.flow.networkAvailable()
                        value.shares.restore(owner)
                    }
                }
            }
            // If registration throws, the failure is swallowed and stopMonitoring stays null, so
            // there is nothing to unregister later.
            if (runCatching { manager.registerDefaultNetworkCallback(callback) }.isSuccess) {
                stopMonitoring = { runCatching { manager.unregisterNetworkCallback(callback) } }
            }
        }
        return value
    }

    override fun onCleared() {
        clearBinding()
    }

    private fun clearBinding() {
        job?.cancel()
        sessionCancellation?.dispose()
        sessionCancellation = null
        stopMonitoring?.invoke()
        stopMonitoring = null
    }

    /**
     * Returns true and records the time when a refresh may start. For example, with a last refresh
     * at 0, a call at 3_599_999 returns false and a call at 3_600_000 returns true.
     */
    fun beginReferenceRefresh(nowMillis: Long): Boolean {
        val last = referenceRefreshAt
        // Allow at most one refresh per hour.
        if (last != null && nowMillis - last < 3_600_000L) return false
        referenceRefreshAt = nowMillis
        return true
    }

    class Binding(
        var token: suspend () -> String?,
        val owner: String?,
        val handle: SessionHandle?,
        operations: TryOnOperationStore,
        shareStore: TryOnShareStore,
        val scope: CoroutineScope,
        var refreshAfterUnauthorized: suspend (String, String) -> String?,
        scheduleReconciliation: (PendingTryOn) -> Unit,
        scheduleShare: (TryOnShareReceipt) -> Unit,
        onCompletion: (TryOnCompletion) -> Unit,
    ) {
        val draftWrite = Mutex()
        val api = TryOnApi(
            accessToken = { owner?.let { this.token() } },
            refreshAfterUnauthorized = { failed, replacement ->
                this.refreshAfterUnauthorized(failed, replacement)
            },
        )
        val flow = TryOnFlow(
            api = api,
            store = operations,
            scope = scope,
            expectedOwner = owner,
            scheduleReconciliation = scheduleReconciliation,
            onCompletion = onCompletion,
        )
        val shares = TryOnShareFlow(
            api = api,
            scope = scope,
            store = shareStore,
            scheduleReconciliation = scheduleShare,
            onReady = {
                onCompletion(
                    TryOnCompletion(
                        owner = it.owner,
                        renderId = it.renderId,
                        eventId = it.key,
                        kind = TryOnCompletionKind.ShareReady,
                    )
                )
            },
        )
    }
}
