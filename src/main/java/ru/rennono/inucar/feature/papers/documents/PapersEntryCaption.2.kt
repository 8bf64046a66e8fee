/*
 * Builds the caption for the papers entry: a lock notice when the lock is enabled, the plain
 * contents caption when there are no account records, and otherwise a caption based on the policy
 * end date. The end-date flow wraps values and errors in Result, so a failed read shows the
 * unreadable caption instead of ending collection. On each resume the current date is refreshed,
 * and after a failure a nonce is bumped so the flow is built and collected again.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.LocalAccountRecords

@Composable
fun rememberPapersEntryCaption(retry: Int = 0): PapersEntryCaption {
    val lockEnabled = rememberPapersLockEnabled()
    if (lockEnabled) {
        return PapersEntryCaption(
            text = stringResource(R.string.papers_under_lock),
            color = InUCarPalette.secondaryText,
            locked = true,
        )
    }
    val repositories = LocalAccountRecords.current
        ?: return PapersEntryCaption(
            text = stringResource(R.string.papers_entry_contents),
            color = InUCarPalette.secondaryText,
        )
    // The key resets the nonce and the remembered date whenever the account records object
    // changes.
    return key(repositories) {
        // Bumped on resume after a failed read so the flow is collected again.
        val retryNonce = remember { mutableIntStateOf(0) }
        // A new flow is built when the records, the nonce or the caller's retry value changes.
        // Until the first emission the state is null, which is not a failure.
        val policyEndDateState = remember(repositories, retryNonce.intValue, retry) {
            repositories.observePolicyEndDate()
                .map<LocalDate?, Result<LocalDate?>> { Result.success(it) }
                .catch { throwable -> emit(Result.failure(throwable)) }
        }.collectAsStateWithLifecycle(initialValue = null)
        val today = remember { mutableStateOf(LocalDate.now()) }
        LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
            today.value = LocalDate.now()
            // The state is read at resume time, so only an error already delivered triggers a new
            // collection.
            if (papersCaptionNeedsRetry(policyEndDateState.value)) retryNonce.intValue++
        }
        if (papersCaptionNeedsRetry(policyEndDateState.value)) {
            PapersEntryCaption(
                text = stringResource(R.string.papers_unreadable),
                color = InUCarPalette.danger,
                temporarilyUnavailable = true,
            )
        } else {
            val endDate = policyEndDateState.value?.getOrNull()
            when (entryPolicyWarning(end = endDate, today = today.value)) {
                PolicyStatus.SOON -> {
                    // checkNotNull throws if SOON comes with no end date. An end date three days
                    // after today gives 3, which is used both to pick the plural form and as its
                    // format argument.
                    val days = ChronoUnit.DAYS.between(today.value, checkNotNull(endDate)).toInt()
                    PapersEntryCaption(
                        text = stringResource(R.string.papers_entry_policy_soon, pluralStringResource(R.plurals.papers_days, days, days)),
                        color = InUCarPalette.warning,
                    )
                }
                PolicyStatus.TODAY -> PapersEntryCaption(
                    text = stringResource(R.string.papers_entry_policy_today),
                    color = InUCarPalette.warning,
                )
                PolicyStatus.EXPIRED, PolicyStatus.YESTERDAY -> PapersEntryCaption(
                    text = stringResource(R.string.papers_entry_policy_expired),
                    color = InUCarPalette.danger,
                )
                PolicyStatus.ACTIVE, null -> PapersEntryCaption(
                    text = stringResource(R.string.papers_entry_contents),
                    color = InUCarPalette.secondaryText,
                )
            }
        }
    }
}

/**
 * Only a delivered failure gives true; null before the first emission and any success give false.
 */
fun papersCaptionNeedsRetry(result: Result<LocalDate?>?): Boolean = result?.isFailure == true
