/*
 * Composable that, each time it enters composition, gets the shared handbook reference store for
 * the current context and asks it to refresh.
 */
package ru.rennono.inucar.feature.handbook

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

private const val BUNDLED_REFERENCE_VERSION = 202_612_030_000L

internal const val HANDBOOK_REFERENCE_MAX_BYTES = 32 * 1024 * 1024

private const val REFERENCE_ARCHIVE_MAX_BYTES = 44_740_268

private const val REFRESH_INTERVAL_MS = 60 * 60 * 1000L

/** Запрашивает обновление общего хранилища справочника при входе в композицию. */
@Composable
fun HandbookReferenceRefresh() {
    val context = LocalContext.current
    val store = remember(context) { HandbookReferenceStore.shared(context) }
    // Keyed on the store, so the request runs once per entry and reruns only if the store changes;
    // leaving composition cancels it.
    LaunchedEffect(store) { HandbookReferenceStore.requestRefresh(store) }
}
