package ru.rennono.inucar.studios.chat

import android.app.Application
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
import ru.rennono.inucar.feature.studiowork.settings.StudioHttp
import ru.rennono.inucar.studios.standInAccount
import ru.rennono.inucar.stubs.StandIn
import ru.rennono.inucar.stubs.StudioChatRoutes

/** The chat store's send queue and cache: a refused send waits for a retry, read marks clear the count, the cache outlives the store. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StudioChatStoreTest {
    @get:Rule val folder = TemporaryFolder()

    @Before fun start() { StandIn.start() }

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
        val dialog = asClient.snapshot.value.receipts.values.single().single()
        assertTrue(asStudio.refreshList())
        assertEquals(1, asStudio.snapshot.value.dialogs.single().unread)

        // A booking without an offer is refused by the server: the item stays, marked failed.
        assertTrue(asClient.queueMessage(dialog, ChatNewMessage(ChatKind.booking, offerId = "00000000-0000-4000-8000-000000000001")))
        asClient.flush()
        val failed = asClient.snapshot.value.queue.single()
        assertTrue(failed.failed)
        assertTrue(asClient.retry(failed.id))
        assertFalse(asClient.snapshot.value.queue.single().failed)
        asClient.discard(failed.id)
        assertFalse(asClient.retry(failed.id))

        assertTrue(asStudio.refreshThread(dialog))
        asStudio.markRead(dialog)
        assertEquals(0, asStudio.snapshot.value.dialogs.single().unread)
        assertTrue(asStudio.refreshList())
        assertEquals(0, asStudio.snapshot.value.dialogs.single().unread)
        // A new store over the same directory starts from the cached snapshot.
        assertEquals(dialog, store(owner.token, StudioChatSide.Studio).open().dialogs.single().id)
    }
}
