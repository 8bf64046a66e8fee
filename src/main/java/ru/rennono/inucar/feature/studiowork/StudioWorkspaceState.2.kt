/*
 * Keeps a studio workspace's book and funnel inbox in step with local storage and a remote funnel
 * API for a Compose screen. observeBook copies each distinct book from the store into current, and
 * saveOrder and changeOrderStage replace current with the book that storage returns; both paths
 * then schedule a link refresh. The inbox refresh shows the cached inbox first, then the network
 * result, and checks isOwnerCurrent after each suspension so data fetched for an earlier owner is
 * dropped.
 */
package ru.rennono.inucar.feature.studiowork

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R

internal class StudioWorkspaceState(
    private val context: Context,
    private val scope: CoroutineScope,
    private val isOwnerCurrent: () -> Boolean,
    val storage: StudioBookStore,
    private val api: StudioOrderLinks,
    private val funnelApi: StudioFunnelInboxApi,
    private val funnelCache: StudioFunnelInboxCache
) {
    suspend fun refreshFunnelInbox() {
        if (!isOwnerCurrent()) return
        // Cold start paints the cached inbox before the network answers;
        // later refreshes start from what the tabs already show.
        if (funnelInbox == null) {
            val cached = withContext(Dispatchers.IO) { funnelCache.read() }
            if (!isOwnerCurrent()) return
            funnelInbox = cached
        }
        val currentInbox = funnelInbox ?: StudioFunnelInbox()
        // The refresh starts from the inbox already on screen and receives the list request as a
        // lambda.
        val next = refreshStudioFunnelInbox(currentInbox) {
            funnelApi.list(context.getString(R.string.sw_client))
        }
        // The cache is only rewritten when the dialogs actually changed.
        if (next.dialogs != currentInbox.dialogs) {
            withContext(Dispatchers.IO) {
                // Re-check after the hop: an account that changed while we
                // waited elsewhere must not persist an inbox read under it.
                // A failed write is ignored.
                if (isOwnerCurrent()) {
                    runCatching { funnelCache.write(next.dialogs) }
                }
            }
        }
        // The refresh above suspended, so the owner is checked again before the result is
        // published.
        if (isOwnerCurrent()) funnelInbox = next
    }

    suspend fun observeBook() {
        try {
            storage.observe().collect {
                // Repeated emissions of an equal book neither reassign current nor schedule
                // another link refresh.
                if (current != it) {
                    current = it
                    scheduleLinkRefresh()
                }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that it stops the collector instead of being shown as a
            // book error.
            throw error
        } catch (_: Exception) {
            // Any other failure ends collection and sets the notice; the flow is not collected
            // again here.
            notice = R.string.sw_book_error
        }
    }

    @Composable
    fun studioAttachment(name: String?): File? {
        val book = current
        val file = name?.let { book?.files?.get(it) }
        // The file entry for the name is part of the key, so a changed attachment in the book
        // builds a new flow.
        val flow = remember(storage, name, file) { storage.observeAttachment(book, name) }
        // Keying on the flow resets the collected value to null when the flow changes, so the old
        // file is not shown.
        return key(flow) { flow.collectAsStateWithLifecycle(null).value }
    }

    fun saveOrder(order: StudioOrder, fresh: Boolean, done: (StudioOrder) -> Unit) {
        execute(if (fresh) R.string.sw_create_error else R.string.sw_save_error) {
            current = storage.saveOrder(order)
            // checkNotNull throws if the saved book has no order with that id, and the link
            // refresh is then not scheduled.
            done(checkNotNull(current?.book?.order(order.id)))
            scheduleLinkRefresh()
        }
    }

    fun changeOrderStage(orderId: String, from: StudioOrderStatus, to: StudioOrderStatus) {
        execute(R.string.sw_save_error, arg = orderId) {
            current = storage.changeOrderStage(orderId, from, to)
            scheduleLinkRefresh()
        }
    }

}
