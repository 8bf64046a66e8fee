/*
 * Holds the dossier screen's state accessors and two pieces of logic: readAgain starts one
 * background re-read of a dossier section, and classicDossierStatus picks the status a section
 * shows. The value passed through setError holds the kind being re-read while the work runs, and
 * the failed set gains that kind if the work throws. classicDossierStatus takes that busy kind and
 * failed set and turns them into Busy or Silent.
 */
package ru.rennono.inucar.feature.dossier

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.garage.MarketPriceStore
import ru.rennono.inucar.feature.garage.MarketSnapshot
import ru.rennono.inucar.feature.garage.MarketSubject

/**
 * Each private accessor below only reads or writes one Compose state value.
 */
private fun pageFlag1(state: MutableState<Boolean>): Boolean = state.value

private fun setPageFlag1(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun pageFlag4(state: MutableState<Boolean>): Boolean = state.value

private fun setPageFlag4(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun pageFlag7(state: MutableState<Boolean>): Boolean = state.value

private fun setPageFlag7(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun pageText10(state: MutableState<String?>): String? = state.value

private fun pageText13(state: MutableState<String?>): String? = state.value

private fun busyKind(state: MutableState<String?>): String? = state.value

private fun failedKinds(state: MutableState<Set<String>>): Set<String> = state.value

private fun reloadedDossier(state: MutableState<JsonObject?>): JsonObject? = state.value

private fun marketSnapshot(state: MutableState<MarketSnapshot?>): MarketSnapshot? = state.value

private fun pageFlag30(state: MutableState<Boolean>): Boolean = state.value

private fun setPageFlag31(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun pageFlag40(state: MutableState<Boolean>): Boolean = state.value

private fun setPageFlag41(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun pageCount(state: MutableIntState): Int = state.intValue

// Re-reads one dossier section in the background with its own busy/failed state;
// the market-value kind also reloads the market snapshot on the IO dispatcher.
@Suppress("LongParameterList")
internal fun readAgain(
    scope: CoroutineScope,
    error: () -> String?,
    setError: (String?) -> Unit,
    failedKinds: Set<String>,
    setFailed: (Set<String>) -> Unit,
    current: JsonObject?,
    local: LocalRecords,
    subject: MarketSubject?,
    setReloaded: (JsonObject?) -> Unit,
    setSnapshot: (MarketSnapshot?) -> Unit,
    store: MarketPriceStore,
    targetKey: String,
) {
    val kind = targetKey
    // Only one re-read runs at a time: while error() returns a kind, a new call does nothing.
    if (error() != null) return
    setError(kind)
    // Dropping the kind from the failed set first stops a retried section from showing Silent
    // while it runs.
    setFailed(failedKinds - kind)
    scope.launch {
        try {
            // With no current dossier the reload is skipped, but the market refresh below can
            // still run.
            current?.let { setReloaded(local.readClassicDossier(it)) }
            if (kind == "marketValue" && subject != null) {
                // store.refresh runs on Dispatchers.IO, and setSnapshot is called only after
                // withContext returns.
                val loaded = withContext(Dispatchers.IO) {
                    store.refresh(subject)
                }
                setSnapshot(loaded)
            }
        } catch (e: CancellationException) {
            // Rethrowing lets cancellation reach the scope; the catch below would otherwise mark
            // the section as failed.
            throw e
        } catch (_: Exception) {
            // A failed re-read is remembered so the section can show as silent.
            setFailed(failedKinds + kind)
        } finally {
            // Clearing in finally releases the single-run guard after success, failure or
            // cancellation.
            setError(null)
        }
    }
}

// Findings always win; otherwise a running re-read shows as busy and a failed one as silent.
@Suppress("LongParameterList")
internal fun classicDossierStatus(
    sections: Map<String, JsonObject?>,
    busyKind: String?,
    recipeResolving: Boolean,
    failedKinds: Set<String>,
    kind: String,
): ClassicStatus {
    val existing = classicStatus(sections[kind])
    if (existing == ClassicStatus.Findings) return existing
    // The marketValue section is also Busy while recipeResolving is true, even with no re-read
    // running.
    if (busyKind == kind || (kind == "marketValue" && recipeResolving)) {
        return ClassicStatus.Busy
    }
    // A failed kind whose stored status is Empty stays Empty; any other non-Findings status
    // becomes Silent.
    return if (kind in failedKinds && existing != ClassicStatus.Empty) {
        ClassicStatus.Silent
    } else {
        existing
    }
}
