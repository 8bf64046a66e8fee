/*
 * Tracks share status for each owner and render pair and keeps it up to date in the background.
 * start and restore pass receipts from the store into prepare, which opens or resumes a receipt,
 * polls reconciliation while it is pending, and turns the stored result or the failure into a
 * status. Statuses sit in a Compose state map, and the checking set marks keys with a running
 * prepare so that restore skips them. All work runs in the supplied scope, with store and
 * reconciliation calls moved to the IO dispatcher.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import ru.rennono.inucar.data.SessionExpired

/** Retains and presents asynchronous share receipts without making callers wait. */
class TryOnShareFlow(
    private val api: TryOnApi,
    private val scope: CoroutineScope,
    private val store: TryOnShareStore,
    private val scheduleReconciliation: (TryOnShareReceipt) -> Unit = {},
    private val onReady: (TryOnShareReceipt) -> Unit = {},
    private val pause: suspend (Long) -> Unit = { delay(it) }
) {
    // Compose snapshot state, so a UI reading status() recomposes when an entry changes; a missing
    // key reads as a default TryOnShareStatus.
    private val statuses = mutableStateMapOf<Pair<String, String>, TryOnShareStatus>()
    // Keys whose prepare coroutine is still running; prepare adds them and its finally block
    // removes them.
    private val checking = mutableSetOf<Pair<String, String>>()
    private val reconcile = api.shareReconcile(store)

    fun status(owner: String, jobId: String): TryOnShareStatus =
        statuses[owner to jobId] ?: TryOnShareStatus()

    /** Restores the one key a result view needs, or every recent key of the owner. */
    fun restore(owner: String, jobId: String? = null) {
        scope.launch {
            if (jobId != null && owner to jobId in checking) return@launch
            // A snapshot compared by reference below to tell whether another operation wrote a
            // status while the store read was suspended.
            val statusAtStart = statuses.toMap()
            var recent = withContext(Dispatchers.IO) { store.recent(owner) }
            if (jobId != null) recent = recent.filter { it.renderId == jobId }
            // When a view asks for one key and the store has no receipt for it, the key is marked
            // missing, but only if nothing started or changed there meanwhile and no link or error
            // is shown.
            if (jobId != null && recent.isEmpty()) {
                val key = owner to jobId
                val existing = statusAtStart[key]
                if (key !in checking && statuses[key] === existing &&
                    existing?.link == null && existing?.error == null
                ) {
                    statuses[key] = TryOnShareStatus(receiptMissing = true)
                }
            }
            for (item in recent) {
                val key = owner to item.renderId
                // A view restore must not replace a foreground operation that
                // began while the store read was suspended.
                if (key in checking || statuses[key] !== statusAtStart[key]) continue
                // A pending receipt is resumed through prepare with the item already read, so
                // polling continues without beginning a new share.
                if (item.pending) {
                    prepare(owner, item.renderId) { item }
                } else {
                    statuses[owner to item.renderId] = status(item)
                }
            }
        }
    }

    /** Per-key single-flight; a retained unexpired link is kept as is. */
    fun start(owner: String, jobId: String) {
        val retained = status(owner, jobId).link
        // An absent or expired link begins a new receipt through the store.
        if (retained != null && retained.unexpired()) return
        prepare(owner, jobId) { store.begin(owner, jobId, api::isValidShareLink) }
    }

    /** Clears the status before and after the stored receipt is removed. */
    fun forget(owner: String, jobId: String) {
        val key = owner to jobId
        statuses.remove(key)
        scope.launch {
            withContext(Dispatchers.IO) { store.forget(owner, jobId) }
            // Removed again after the store call, so an entry written while the receipt was being
            // deleted does not survive.
            statuses.remove(key)
        }
    }

    private fun prepare(
        owner: String,
        jobId: String,
        open: () -> TryOnShareReceipt
    ) {
        val key = owner to jobId
        // Single-flight: if the key is already being prepared, the call returns at once and the
        // running coroutine's status stays in place.
        if (!checking.add(key)) return
        statuses[key] = TryOnShareStatus(waiting = true)
        scope.launch {
            try {
                var pending = false
                val result = loadForTryOn {
                    val started = withContext(Dispatchers.IO) { open() }
                    pending = started.pending
                    if (started.pending) {
                        scheduleReconciliation(started)
                        // Polls up to 18 times and stops at Done. Each attempt that is not Done is
                        // followed by a pause, 1.5 s after the first three and 4 s after later
                        // ones, so waiting adds up to at most 3×1.5 + 15×4 = 64.5 s.
                        for (attempt in 0 until 18) {
                            val outcome = withContext(Dispatchers.IO) {
                                reconcile.run(owner, jobId, started.key, onReady)
                            }
                            if (outcome == ReconcileResult.Done) break
                            pause(if (attempt < 3) 1_500L else 4_000L)
                        }
                    }
                    // The result is read from the store, not taken from the reconcile outcome; a
                    // missing receipt becomes a failure.
                    withContext(Dispatchers.IO) { store.load(owner, jobId) }
                        ?: error("Share receipt is no longer available")
                }
                statuses[key] = result.fold(::status) { failure ->
                    when {
                        isTryOnOffline(failure) -> TryOnShareStatus(
                            error = R.string.volna2_render_share_offline
                        )
                        // A retryable failure on a pending receipt keeps the status waiting
                        // instead of showing an error.
                        pending && isRetryableTryOnFailure(failure) -> TryOnShareStatus(waiting = true)
                        // Sign-in required, an expired session and HTTP 401 ask the user to sign
                        // in; any other failure shows the generic share error.
                        failure !is TryOnSignInRequired && failure !is SessionExpired &&
                            (failure !is TryOnHttpError || failure.status != 401) -> TryOnShareStatus(
                            error = R.string.tryon_share_failed
                        )
                        else -> TryOnShareStatus(
                            error = R.string.tryon_share_sign_in
                        )
                    }
                }
            } finally {
                // Released in finally, so a failed or cancelled run does not block later starts
                // for this key.
                checking.remove(key)
            }
        }
    }

    private fun status(receipt: TryOnShareReceipt): TryOnShareStatus {
        // A stored link that fails validation is dropped, so receiptMissing becomes true: an
        // invalid link gives link null and receiptMissing true.
        val link = receipt.link?.takeIf(api::isValidShareLink)
        return TryOnShareStatus(
            waiting = receipt.pending,
            link = link,
            error = receipt.failure?.let(::message),
            receiptMissing = receipt.link != null && link == null
        )
    }

    private fun message(failure: TryOnShareFailure): Int = when (failure) {
        TryOnShareFailure.Unavailable -> R.string.tryon_share_unavailable
        TryOnShareFailure.Failed -> R.string.tryon_share_failed
    }
}
