/*
 * Background work that reconciles one owner's try-on job, or the share of one render, and then
 * posts a completion notice. doWork validates its input, opens a session through
 * TryOnBackground.sessionFor and runs one of two reconcile paths within that session's lifetime.
 * Malformed input fails permanently, while a missing factory, an IOException or a Retry outcome
 * all go through retryOrFinish.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class TryOnReconcileWorker(
	context: Context,
	params: WorkerParameters,
) : CoroutineWorker(context, params) {
	override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
		// Each identifier must match tryOnIdentifier. renderIdForShare is optional but is checked
		// the same way when present.
		val owner = inputData.getString("owner")?.takeIf(tryOnIdentifier::matches)
			?: return@withContext Result.failure()
		val key = inputData.getString("key")?.takeIf(tryOnIdentifier::matches)
			?: return@withContext Result.failure()
		val renderIdForShare = inputData.getString("renderIdForShare")
		if (renderIdForShare != null && !tryOnIdentifier.matches(renderIdForShare)) return@withContext Result.failure()
		val factory = TryOnBackground.sessionFor ?: return@withContext retryOrFinish()
		val session = try { factory(owner) } catch (_: IOException) { return@withContext retryOrFinish() }
		// A null or inactive session ends the work as success, so nothing is retried for it.
		if (session?.lifetime?.isActive != true) return@withContext Result.success()
		val api = session.api
		val lifetime = session.lifetime
		val outcome = reconcileInTryOnSession(lifetime) {
			// Without renderIdForShare the job path runs, and the notice uses the job's id as both
			// the render id and the item key.
			if (renderIdForShare == null) TryOnBackgroundReconcile(
				tryOnOperationStore(applicationContext),
				api::jobByKey,
				api::job,
				{ job -> notifyCompletion(owner, session, job.id, job.id, job.completionKind()) },
				api::submit,
			).run(owner, key)
			else reconcileTryOn {
				val reconcile = api.shareReconcile(tryOnShareStore(applicationContext))
				reconcile.run(owner, renderIdForShare, key) { receipt ->
					notifyCompletion(
						owner,
						session,
						renderIdForShare,
						receipt.key,
						TryOnCompletionKind.ShareReady,
					)
				}
			}
		}
		if (outcome == ReconcileResult.Retry) retryOrFinish() else Result.success()
	}

	private fun notifyCompletion(
		owner: String,
		session: TryOnBackgroundSession,
		renderId: String,
		itemKey: String,
		kind: TryOnCompletionKind,
	) = TryOnNotices.complete(
		applicationContext,
		TryOnCompletion(owner, renderId, itemKey, kind),
	) { session.lifetime.isActive }

	/**
	 * Once canRetryTryOnWork rejects runAttemptCount, the work reports success rather than
	 * failure.
	 */
	private fun retryOrFinish() = if (canRetryTryOnWork(runAttemptCount)) Result.retry() else Result.success()
}
