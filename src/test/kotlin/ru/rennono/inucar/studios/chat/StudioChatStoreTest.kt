/*
 * Tests StudioChatStore, which sits on a StudioChatApi with one cache directory per side, and
 * StudioQuoteGateway, which turns a try-on quote into a chat request. Writes go through the queue:
 * enqueue or queueMessage adds an item, flush sends it, and the outcome shows in snapshot either
 * as receipts or as a failed queue item, which retry resets and discard removes. Reads come
 * through refreshList, refreshThread and markRead into the same snapshot, and open rebuilds that
 * snapshot from disk in a new store. The gateway is checked for the stream of deliveries it emits
 * and for its refusals.
 */
package ru.rennono.inucar.studios.chat

import android.app.Application
import java.util.UUID
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.rennono.inucar.feature.studiowork.chat.ChatKind
import ru.rennono.inucar.feature.studiowork.chat.ChatNewMessage
import ru.rennono.inucar.feature.studiowork.chat.ChatNewRequest
import ru.rennono.inucar.feature.studiowork.chat.ChatOutgoing
import ru.rennono.inucar.feature.studiowork.chat.StudioChatApi
import ru.rennono.inucar.feature.studiowork.chat.StudioChatSide
import ru.rennono.inucar.feature.studiowork.chat.StudioChatStore
import ru.rennono.inucar.feature.studiowork.chat.StudioQuoteGateway
import ru.rennono.inucar.feature.studiowork.settings.StudioHttp
import ru.rennono.inucar.feature.tryon.TryOnQuoteDelivery
import ru.rennono.inucar.feature.tryon.TryOnStudioQuote
import ru.rennono.inucar.studios.standInAccount
import ru.rennono.inucar.stubs.StandIn
import ru.rennono.inucar.stubs.StudioChatRoutes

/** The chat store's send queue and cache (a refused send waits for a retry, read marks clear the count, the cache outlives the store) and a try-on quote request sent through it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StudioChatStoreTest {
    /**
     * A fresh directory for each test, so no cached snapshot carries over between tests.
     */
    @get:Rule val folder = TemporaryFolder()

    @Before fun start() { StandIn.start() }

    /**
     * Each side caches under its own subdirectory named by side.route, so a client store and a
     * studio store in one test don't share files.
     */
    private fun store(token: String, side: StudioChatSide) =
        StudioChatStore(folder.root.resolve(side.route), StudioChatApi(StudioHttp({ token }), side), { true })

    @Test
    fun failedSendWaitsForRetryAndReadMarksClearTheCount() = runBlocking {
        val client = standInAccount()
        val owner = standInAccount()
        StudioChatRoutes.owners["z9y8x7w6v5u4"] = owner.id
        val asClient = store(client.token, StudioChatSide.Client)
        val asStudio = store(owner.token, StudioChatSide.Studio)

        assertTrue(asClient.enqueue(ChatOutgoing(ChatNewRequest(listOf("z9y8x7w6v5u4"), "Kia Rio", emptyList()))))
        asClient.flush()
        // receipts maps each sent item to its dialog ids; with one request to one studio, both
        // levels hold exactly one entry.
        val dialog = asClient.snapshot.value.receipts.values.single().single()
        assertTrue(asStudio.refreshList())
        // The studio's refreshed list shows the client's request as one unread message.
        assertEquals(1, asStudio.snapshot.value.dialogs.single().unread)

        // A booking without an offer is refused by the server: the item stays, marked failed.
        assertTrue(asClient.queueMessage(dialog, ChatNewMessage(ChatKind.booking, offerId = "00000000-0000-4000-8000-000000000001")))
        // flush returns normally after the refusal; the failure is kept on the queue item instead.
        asClient.flush()
        val failed = asClient.snapshot.value.queue.single()
        assertTrue(failed.failed)
        assertTrue(asClient.retry(failed.id))
        // retry returns true and clears the failed mark, leaving the item in the queue.
        assertFalse(asClient.snapshot.value.queue.single().failed)
        asClient.discard(failed.id)
        // Once the item is discarded its id is gone, and retry reports false.
        assertFalse(asClient.retry(failed.id))

        assertTrue(asStudio.refreshThread(dialog))
        // markRead clears the count in the local snapshot; the refresh after it shows the server
        // agrees.
        asStudio.markRead(dialog)
        assertEquals(0, asStudio.snapshot.value.dialogs.single().unread)
        assertTrue(asStudio.refreshList())
        assertEquals(0, asStudio.snapshot.value.dialogs.single().unread)
        // A new store over the same directory starts from the cached snapshot.
        assertEquals(dialog, store(owner.token, StudioChatSide.Studio).open().dialogs.single().id)
    }

    @Test
    fun tryOnQuoteReachesTheStudioAndABlockedStudioIsRefused() = runBlocking {
        val client = standInAccount()
        val owner = standInAccount()
        StudioChatRoutes.owners["a1b2c3d4e5f6"] = owner.id
        // Built for the client's account: the blocked lambda names one studio, hasVehicle accepts
        // only "Kia Rio", and bridge {} yields the object whose submit is used below.
        val gateway = StudioQuoteGateway(
            client.id, store(client.token, StudioChatSide.Client), { true },
            blocked = { setOf("l18kc0pjkkfw") }, hasVehicle = { it == "Kia Rio" },
        ).bridge {}
        val quote = TryOnStudioQuote(UUID.randomUUID(), UUID.randomUUID(), listOf("a1b2c3d4e5f6"), "Kia Rio", listOf("Плёнка" to "матовая"), "Сколько стоит?", null)

        // toList collects the whole flow: Queued comes first, and Delivered with the dialog ids
        // comes last.
        val deliveries = gateway.submit(client.id, quote).toList()
        assertEquals(TryOnQuoteDelivery.Queued, deliveries.first())
        // Dialog ids come back as UUIDs; toString makes them comparable with the store's string
        // ids.
        val dialog = (deliveries.last() as TryOnQuoteDelivery.Delivered).dialogs.single().toString()
        val asStudio = store(owner.token, StudioChatSide.Studio)
        assertTrue(asStudio.refreshList())
        assertTrue(asStudio.snapshot.value.dialogs.any { it.id == dialog })

        // A fresh operationId keeps each later submission distinct from the first.
        val toBlocked = quote.copy(operationId = UUID.randomUUID(), studioIds = listOf("l18kc0pjkkfw"))
        assertEquals(listOf(TryOnQuoteDelivery.Rejected), gateway.submit(client.id, toBlocked).toList())
        // Submitted under the owner's id although the gateway was built for the client's, and
        // rejected as the only delivery.
        assertEquals(listOf(TryOnQuoteDelivery.Rejected), gateway.submit(owner.id, quote.copy(operationId = UUID.randomUUID())).toList())
    }
}
