/*
 * Holds the Compose-observable state of a try-on render for one account and drives it through
 * coroutines launched in the given scope. connect must run first: it sets owner, restores any
 * stored operation, loads the wallet and resumes polling. start, resume, pause and reloadWallet do
 * nothing until then. One worker job at a time creates or restores an operation, submits it and
 * polls its job with backoff until it finishes. A session error anywhere clears the account and
 * asks for sign-in. formRevision and submittedRevision together decide whether a finished result
 * is still shown.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.io.File
import java.util.concurrent.CancellationException

import kotlin.io.readBytes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

import ru.rennono.inucar.R
import ru.rennono.inucar.data.SessionExpired

/**
 * Screen state of the try-on feature for one account: wallet, the pending
 * operation, its polling worker and the last result.
 */
class TryOnFlow(
  internal val api: TryOnApi,
  internal val store: TryOnOperationStore,
  private val scope: CoroutineScope,
  private val expectedOwner: String? = null,
  /** When set, operations are created with background reconciliation enabled. */
  internal val scheduleReconciliation: ((PendingTryOn) -> Unit)? = null,
  private val onCompletion: (TryOnCompletion) -> Unit = {},
) {
  internal companion object {
    /** Delays between status polls; the last one repeats. */
    val pollBackoff: List<Long> = listOf(1_000L, 2_000L, 4_000L, 8_000L)

    /**
     * With a job id only a gone job (410) or a missing render (404) is final;
     * without one only a rejected submission is.
     */
    fun isDefinitiveFailure(error: Exception, hasJobId: Boolean): Boolean {
      // The && binds tighter than ||, so any 410 is final, but a 404 is final only with the code
      // render_not_found; a 500 is not final.
      if (hasJobId) {
        return error is TryOnHttpError &&
          (error.status == 410 || error.status == 404 && error.code == "render_not_found")
      }
      // Without a job id, network or server errors stay retryable, and only a rejected submission
      // is final.
      return error is TryOnSubmissionRejected
    }
  }

  // Set by connect; while it or the worker is active, connect returns at once.
  private var connection: Job? = null
  internal var worker: Job? = null
  /** The store write of the last user pause. */
  internal var pauseWrite: Job? = null
  // Incremented by formChanged. start copies it into submittedRevision, and a result is shown only
  // while both still match: start at 3, edit to 4, and a Ready job sets no result.
  private var formRevision = 0L
  // Null after clearAccount, so it matches no formRevision until the next start.
  private var submittedRevision: Long? = null
  // Conflated, so several wakeups collapse into one; process drains a stale one before polling.
  internal val pollWakeup: Channel<Unit> = Channel(capacity = Channel.CONFLATED)
  // Set by pause or by a restored paused operation; connect then leaves the operation unpolled.
  internal var userPaused = false

  var owner by mutableStateOf<String?>(null)
    private set
  var checking by mutableStateOf(true)
    private set
  var requiresSignIn by mutableStateOf(false)
    private set
  var wallet by mutableStateOf<TryOnWallet?>(null)
    private set
  var walletError by mutableStateOf<Int?>(null)
    private set
  var pending by mutableStateOf<PendingTryOn?>(null)
    internal set
  var waiting by mutableStateOf(false)
    internal set
  var message by mutableStateOf<Int?>(null)
    internal set
  var creditState by mutableStateOf<CreditState?>(null)
    internal set
  var failureDetail by mutableStateOf<Int?>(null)
    private set
  var terminalFailureKey by mutableStateOf<String?>(null)
    internal set
  var result by mutableStateOf<ResultReference?>(null)
    private set
  var lastCompletedJobId by mutableStateOf<String?>(null)
    private set
  var receiptError by mutableStateOf<Int?>(null)
    internal set
  var activeJobs by mutableStateOf<List<RenderJob>>(emptyList())
    internal set

  /** Incremented after every connection attempt. */
  var connectionRevision by mutableIntStateOf(0)
    private set

  /** Wakes a polling worker early; without one it reconnects. */
  fun networkAvailable() {
    val activeWorker = worker
    // A wakeup is sent only while the worker is active and waiting; otherwise connect runs, and it
    // returns at once if a worker is still active.
    if (activeWorker != null && activeWorker.isActive && waiting) {
      pollWakeup.trySend(Unit)
      return
    }
    connect()
  }

  /** Does nothing while a connection or a worker is still running. */
  fun connect() {
    if (connection?.isActive == true || worker?.isActive == true) return
    checking = true
    val job = scope.launch {
      try {
        // expectedOwner, when given, replaces the account id from the api.
        val actualOwner = expectedOwner ?: api.accountId()
        // A different account drops all state of the previous one first.
        if (owner != actualOwner) clearAccount()
        owner = actualOwner
        requiresSignIn = false
        val receipt = loadForTryOn { store.loadForRecovery(actualOwner) }
        receiptError = receipt.exceptionOrNull()?.let {
          if (it is LostTryOnReceipt) R.string.tryon_receipt_missing else R.string.tryon_receipt_unreadable
        }
        // A failed load gives no pending operation and no write failure; receiptError already
        // holds the cause.
        val (nextPending, writeFailed) = receipt.getOrDefault(null to false)
        pending = nextPending
        checking = false
        if (writeFailed) {
          message = R.string.tryon_receipt_write_failure
        } else if (nextPending != null && nextPending.paused) {
          userPaused = true
          message = R.string.tryon_paused
        }
        // Only a successful empty receipt leads to reading stored background outcomes.
        if (receipt.isSuccess && nextPending == null && !writeFailed) showBackgroundOutcome(actualOwner, null)
        refreshWallet(actualOwner)
        // The check that pending still equals nextPending skips polling when refreshWallet cleared
        // the account on a session error. allowSubmit = false waits for a background upload
        // instead of submitting again.
        if (nextPending != null && pending == nextPending && !userPaused) process(actualOwner, nextPending, allowSubmit = false)
        // Active jobs are kept only if the owner did not change while they loaded.
        loadForTryOn { api.activeJobs(actualOwner) }.onSuccess { jobs ->
          if (owner == actualOwner) activeJobs = jobs
        }
      } catch (error: CancellationException) {
        throw error
      } catch (error: Exception) {
        // Session errors clear the account; the wallet is cleared for any error.
        handleSessionError(error)
        wallet = null
        walletError = errorMessage(error)
      } finally {
        checking = false
        connectionRevision++
      }
    }
    connection = job
  }

  fun reloadWallet() {
    // Without an owner from connect there is nothing to reload.
    val currentOwner = owner ?: return
    scope.launch { refreshWallet(currentOwner) }
  }

  // The result is always dropped, but the messages stay while an operation is pending.
  fun formChanged() {
    formRevision++
    result = null
    if (pending == null) {
      message = null
      creditState = null
      failureDetail = null
    }
  }

  /** Drops the shown result if it belongs to the given job. */
  fun forgetResult(jobId: String) {
    if (result?.jobId == jobId) result = null
  }

  fun start(look: TryOnLook, photo: File, studioCarId: String? = null): Boolean {
    val currentOwner = owner ?: return false
    // Refused while connecting, polling, with an operation pending, with an unreadable receipt or
    // when the wallet and look do not allow this try-on.
    if (!scope.isActive ||
      checking ||
      waiting ||
      pending != null ||
      receiptError != null ||
      !canStartTryOn(wallet, look, studioCarId)
    ) return false
    userPaused = false
    submittedRevision = formRevision
    // The lambda runs later inside the worker on the IO dispatcher, so the photo is read there,
    // not on the caller's thread.
    process(currentOwner, create = {
      store.begin(currentOwner, look, photo.readBytes(), studioCarId, scheduleReconciliation != null)
    })
    return true
  }

  fun resume() {
    val currentOwner = owner ?: return
    val operation = pending ?: return
    if (waiting) return
    // The old worker is cancelled so process can start a new one; resumePaused makes it wait for
    // the pause write and restore the operation again.
    worker?.cancel()
    userPaused = false
    process(currentOwner, operation, resumePaused = true)
  }

  /** Pauses a submitted operation: stores the pause and stops the worker. */
  fun pause() {
    // Only an operation that already has a job id can be paused.
    val paused = pending?.takeIf { it.jobId != null } ?: return
    userPaused = true
    waiting = false
    message = R.string.tryon_paused
    // Kept so that a later resume can wait for this write before storing the resume.
    pauseWrite = scope.launch {
      val acknowledgement = loadForTryOn { pauseOnIo(paused) }
      if (acknowledgement.exceptionOrNull() != null) message = R.string.tryon_storage_error
    }
    worker?.cancel()
  }

  private fun process(
    account: String,
    existing: PendingTryOn? = null,
    create: (() -> PendingTryOn)? = null,
    allowSubmit: Boolean = true,
    resumePaused: Boolean = false,
  ) {
    // At most one worker runs; a second call while one is active changes nothing.
    if (worker?.isActive == true) return
    pollWakeup.tryReceive()
    waiting = true
    message = null
    failureDetail = null
    result = null
    creditState = existing?.creditState
    // The job is created lazily and assigned to worker before it starts, so worker names it before
    // its body runs.
    val job = scope.launch(start = CoroutineStart.LAZY) {
      var operation = existing
      try {
        if (operation == null || resumePaused) {
          // The resume must be stored after a still running pause write.
          if (resumePaused) joinPauseWrite(this@TryOnFlow)
          val initial = operation
          // If nothing is created or restored, the worker ends and nothing becomes pending.
          operation = withContext(Dispatchers.IO) {
            resolveInitial(this@TryOnFlow, initial, create, scheduleReconciliation, resumePaused)
          } ?: return@launch
          pending = operation
        }
        if (operation.jobId == null) {
          if (!allowSubmit) {
            // The upload is left to its background owner; show what it reports.
            awaitUpload(operation)
            showBackgroundOutcome(account, operation)
            return@launch
          }
          // record returns null when the store no longer holds this operation, and the worker then
          // ends.
          operation = record(operation, api.submit(operation, uploadSource(this@TryOnFlow, operation))) ?: return@launch
        }
        var attempt = 0
        // Polls until the job finishes, the operation disappears or the worker is cancelled.
        while (true) {
          val current = operation ?: return@launch
          val jobId = current.jobId ?: return@launch
          val job = api.job(account, jobId)
          val updated = record(current, job)
          if (job.finished) {
            showTerminal(job, current.look)
            return@launch
          }
          operation = updated ?: return@launch
          // attempt picks the delay and stops at the last entry: 1 s, 2 s, 4 s, 8 s, then 8 s for
          // every later poll.
          val delayMs = pollBackoff[minOf(attempt++, pollBackoff.lastIndex)]
          // networkAvailable() ends the wait early.
          withTimeoutOrNull(delayMs) { pollWakeup.receive() }
        }
      } catch (error: CancellationException) {
        // Cancellation from pause or resume is rethrown, so it never becomes an error message.
        throw error
      } catch (error: Exception) {
        message = errorMessage(error)
        handleSessionError(error)
        val failed = operation
        // A failure that may be temporary is passed to background reconciliation, such as a
        // network error before submission. A final one is not, such as a 410 for a known job.
        if (failed != null && !isDefinitiveFailure(error, failed.jobId != null)) {
          scheduleReconciliation?.invoke(failed)
        }
      } finally {
        // Runs on success, error and cancellation, so waiting never stays true after the worker
        // ends.
        waiting = false
      }
    }
    worker = job
    job.start()
  }

  /** Waits up to two minutes for the stored operation to get a job id or go away. */
  internal suspend fun awaitUpload(operation: PendingTryOn) {
    // Each store change re-reads the operation on IO. Waiting ends when it is gone, replaced by
    // another key or has a job id. After two minutes it ends quietly and the caller goes on.
    withTimeoutOrNull(120_000) {
      TryOnOperationStore.changes
        .map { withContext(Dispatchers.IO) { reloadOperation(operation) } }
        .first { it == null || it.key != operation.key || it.jobId != null }
    }
  }

  /** Shows what background work stored for the account while the screen was away. */
  internal suspend fun showBackgroundOutcome(account: String, operation: PendingTryOn?) {
    val (completed, failed, rejection) = withContext(Dispatchers.IO) {
      Triple(store.latest(account), store.backgroundFailure(account), store.submissionRejection(account))
    }
    // pending is cleared whatever the store holds.
    pending = null
    lastCompletedJobId = completed?.jobId
    // A background failure wins over a rejection, and a rejection wins over a completion.
    if (failed != null) {
      creditState = failed.creditState
      // The failure key is set only when an operation was given, so a failure found on connect
      // shows text without announcing it.
      showTerminal(failed, operation?.look ?: TryOnLook(), operation != null)
    } else if (rejection != null && (operation == null || operation.key == rejection.key)) {
      // 402 gets its own balance message; other statuses map through submissionErrorMessage,
      // falling back to a generic request error.
      message = if (rejection.status == 402) {
        R.string.tryon_balance_rejected
      } else {
        submissionErrorMessage(rejection.status) ?: R.string.tryon_request_error
      }
      if (operation != null) terminalFailureKey = "rejected:${rejection.key}"
    } else if (operation != null && completed != null && completed.submissionKey == operation.key) {
      // The job is fetched only if the form has not changed since start.
      if (submittedRevision == formRevision) {
        val job = api.job(account, completed.jobId)
        creditState = job.creditState
        showTerminal(job, completed.look)
      }
    }
  }

  /** The stored operation of the same account, re-read from the store. */
  internal fun reloadOperation(operation: PendingTryOn): PendingTryOn? = store.load(operation.accountId)

  // The update is written only if the stored operation still has the same key. onCompletion still
  // fires for a finished job, and pending, activeJobs and creditState still change, even when
  // nothing was written.
  internal suspend fun record(operation: PendingTryOn, job: RenderJob): PendingTryOn? {
    // An operation the background reconcile has already finished leaves nothing to record.
    val updated = withContext(Dispatchers.IO) {
      if (reloadOperation(operation)?.key == operation.key) recordUpdated(this@TryOnFlow, job, operation) else null
    }
    if (job.finished) {
      onCompletion(TryOnCompletion(operation.accountId, job.id, job.id, job.completionKind()))
    }
    // A finished job leaves nothing pending.
    pending = if (!job.finished) updated else null
    // The job leaves the active list whatever its status.
    activeJobs = activeJobs.filter { it.id != job.id }
    creditState = job.creditState
    return updated
  }

  // Only Ready and Failed change the screen; any other status is ignored.
  private fun showTerminal(job: RenderJob, look: TryOnLook, announceFailure: Boolean = true) {
    when (job.status) {
      JobStatus.Ready -> {
        // Set even when the form changed and no result is shown.
        lastCompletedJobId = job.id
        // Only a result of the form as it was submitted is shown.
        if (submittedRevision == formRevision) {
          result = ResultReference(
            job.id,
            job.downloadUrl,
            job.sourceDownloadUrl,
            look,
            kind = job.kind,
            lookJson = job.lookJson,
          )
        }
      }
      JobStatus.Failed -> {
        // The failure reason gives a main message and an optional detail resource.
        val (resource, detail) = renderFailureText(job.failureReason)
        message = resource
        failureDetail = detail
        if (announceFailure) terminalFailureKey = "job:${job.id}"
      }
      else -> Unit
    }
  }

  internal suspend fun refreshWallet(owner: String) {
    // The owner is checked before and after the call, because connect or a session error may
    // change it while the wallet loads.
    if (this.owner != owner) return
    try {
      val fresh = api.wallet(owner)
      if (this.owner == owner) {
        wallet = fresh
        walletError = null
      }
    } catch (error: CancellationException) {
      throw error
    } catch (error: Exception) {
      if (this.owner != owner) return
      handleSessionError(error)
      wallet = null
      walletError = errorMessage(error)
    }
  }

  internal fun handleSessionError(error: Exception) {
    // An explicit sign-in error, an expired session or an HTTP 401 counts as unauthorized; any
    // other error is left to the caller.
    val unauthorized = error is TryOnSignInRequired || error is SessionExpired ||
      (error is TryOnHttpError && error.status == 401)
    if (!unauthorized) return
    clearAccount()
    requiresSignIn = true
  }

  // Resets every account-bound field. It cancels no job, and requiresSignIn is left to the caller.
  private fun clearAccount() {
    owner = null
    wallet = null
    walletError = null
    pending = null
    result = null
    lastCompletedJobId = null
    receiptError = null
    submittedRevision = null
    activeJobs = emptyList()
    userPaused = false
    message = null
    creditState = null
    failureDetail = null
    terminalFailureKey = null
  }

}
