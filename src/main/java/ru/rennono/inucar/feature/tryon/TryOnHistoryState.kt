package ru.rennono.inucar.feature.tryon

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

// Store page results independently from composition timing. Offline/failure
// is a folder status, so cached cards remain a useful folder instead of an empty box.
internal class TryOnHistoryState {
    val pageRequest = mutableIntStateOf(0)
    val completedRequest = mutableIntStateOf(-1)
    val cursor = mutableStateOf<String?>(null)
    val cards = mutableStateOf<List<TryOnGarageItem>>(emptyList())
    val loaded = mutableStateOf(false)
    val replacePage = mutableStateOf(true)
    val refreshing = mutableStateOf(true)
    val deleting = mutableStateOf(false)
    val page = mutableStateOf<Result<TryOnGaragePage>?>(null)
    private var startAtTop = true

    fun reopen(startAtTop: Boolean = true) {
        // Request the newest page again instead of continuing from the stored cursor.
        replacePage.value = true
        this.startAtTop = startAtTop
        pageRequest.intValue += 1
    }

    suspend fun loadPage(
        owner: String,
        cache: TryOnResultCache,
        online: Boolean,
        fetch: suspend (String?) -> TryOnGaragePage
    ): Boolean {
        // Captured before any suspension, so every later check compares against the request this
        // call started with.
        val request = pageRequest.intValue
        // The cache seeds cards until the first page completes, since loaded is set only after
        // that.
        if (!loaded.value) cards.value = kotlinx.coroutines.withContext(
            kotlinx.coroutines.Dispatchers.IO
        ) {
            cache.list(owner)
        }
        // No pages are loaded while a deletion is pending.
        if (deleting.value || !shouldLoadResultPage(online, request, completedRequest.intValue)) {
            refreshing.value = false
            return false
        }
        val replace = replacePage.value
        val requestCursor = if (replace) null else cursor.value
        // Cleared so folder() does not show the previous error while this page loads.
        page.value = null
        refreshing.value = true
        try {
            val outcome = loadForTryOn { fetch(requestCursor) }
            // reopen() may have bumped pageRequest while fetch was suspended, so a stale page is
            // dropped here rather than overwriting newer state.
            if (request != pageRequest.intValue) return false
            outcome.getOrNull()?.let { pageValue ->
                val currentCards = cards.value
                // Merge the incoming page with the current cards on IO; a fresh first
                // page keeps the retained cached cards, later pages are appended.
                val merged = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                    val online = cache.visible(owner, pageValue.items)
                    // A null cursor means a first page, which rebuilds the list instead of
                    // appending.
                    if (requestCursor == null) {
                        val retained = cache.retained(owner, currentCards)
                        mergeTryOnResults(online, retained)
                    } else {
                        mergeTryOnResults(currentCards, online)
                    }
                }
                if (request != pageRequest.intValue) return false
                loadForTryOn {
                    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                        cache.rememberList(owner, merged)
                    }
                }
                if (request != pageRequest.intValue) return false
                // A card deleted while this page loaded stays deleted.
                val gone = currentCards.map { it.id } - cards.value.map { it.id }.toSet()
                cards.value = merged.filterNot { it.id in gone }
                // Set only on success, so after a failure the next request continues from the same
                // cursor.
                cursor.value = pageValue.nextCursor
            }
            page.value = outcome
            loaded.value = true
            completedRequest.intValue = request
            // True only for a successful fresh first page when reopen asked to start at the top.
            return outcome.isSuccess && replace && startAtTop
        } finally {
            // Only the current request clears the spinner.
            if (request == pageRequest.intValue) refreshing.value = false
        }
    }

    fun folder(online: Boolean): ResultFolder? {
        val items = cards.value
        val state = page.value
        if (!loaded.value && items.isEmpty() && state == null) return null
        val error = state?.exceptionOrNull()
        val status = when {
            // Offline takes precedence over Failed; && binds tighter than ||.
            !online || error != null && isTryOnOffline(error) -> ResultFolderStatus.Offline
            error != null -> ResultFolderStatus.Failed
            refreshing.value && items.isEmpty() -> ResultFolderStatus.Loading
            items.isEmpty() -> ResultFolderStatus.Empty
            else -> ResultFolderStatus.Ready
        }
        return ResultFolder(items, status)
    }
}
