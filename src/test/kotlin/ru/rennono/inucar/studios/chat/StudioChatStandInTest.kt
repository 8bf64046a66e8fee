package ru.rennono.inucar.studios.chat

import android.app.Application
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.rennono.inucar.feature.studiowork.chat.ChatDetail
import ru.rennono.inucar.feature.studiowork.chat.ChatKind
import ru.rennono.inucar.feature.studiowork.chat.ChatNewMessage
import ru.rennono.inucar.feature.studiowork.chat.ChatNewRequest
import ru.rennono.inucar.feature.studiowork.chat.ChatOutgoing
import ru.rennono.inucar.feature.studiowork.chat.ChatReadFailure
import ru.rennono.inucar.feature.studiowork.chat.StudioChatApi
import ru.rennono.inucar.feature.studiowork.chat.StudioChatSide
import ru.rennono.inucar.feature.studiowork.settings.StudioHttp
import ru.rennono.inucar.studios.standInAccount
import ru.rennono.inucar.stubs.StandIn
import ru.rennono.inucar.stubs.StudioChatRoutes

/** A quote request goes from a client to a studio and the dialog runs both ways through the chat API. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StudioChatStandInTest {
    // Kept running between the tests: the chat client pools its connections and doesn't retry.
    @Before fun start() { StandIn.start() }

    /**
     * Each API gets its own StudioHttp whose token lambda returns the given token; membership
     * stays null except for the Member side.
     */
    private fun api(token: String, side: StudioChatSide, membership: String? = null) =
        StudioChatApi(StudioHttp({ token }), side, membership)

    @Test
    fun requestOfferBookingAndConfirmationPassBetweenSides() = runBlocking {
        val client = standInAccount()
        val owner = standInAccount()
        // Mapped before the request is sent, so the owner's studio-side list includes the dialog.
        StudioChatRoutes.owners["l18kc0pjkkfw"] = owner.id
        val asClient = api(client.token, StudioChatSide.Client)
        val asStudio = api(owner.token, StudioChatSide.Studio)

        // Built once and sent twice below, so both sends carry the same request.
        val request = ChatNewRequest(listOf("l18kc0pjkkfw"), "Kia Rio", listOf(ChatDetail("Плёнка", "Глянец")), "Капот", "+7 900 000-00-09")
        // send returns the ids of the dialogs it opened; single() requires exactly one.
        val dialog = asClient.send(ChatOutgoing(request)).single()
        // The same operation sent again opens nothing new.
        assertEquals(listOf(dialog), asClient.send(ChatOutgoing(request)))
        val inbox = asStudio.dialogs(null).single()
        assertEquals(dialog, inbox.id)
        // The request itself counts as one unread message for the studio.
        assertEquals(1, inbox.unread)

        asStudio.send(ChatOutgoing(dialog, ChatNewMessage(ChatKind.offer, priceRubles = 15000, timing = "2 дня", includes = "Капот")))
        val offer = checkNotNull(asClient.thread(dialog, null).latestOffer)
        // Compared as a Long: an Int 15000 would box to Integer and never equal a Long in
        // assertEquals.
        assertEquals(15000L, offer.offer?.priceRubles)
        assertEquals(1, asClient.dialogs(null).single().unread)
        // Reading up to the offer's id takes the client's count from 1 to 0.
        asClient.read(dialog, offer.id)
        assertEquals(0, asClient.dialogs(null).single().unread)

        asClient.send(ChatOutgoing(dialog, ChatNewMessage(ChatKind.booking, offerId = offer.id)))
        val booking = checkNotNull(asStudio.thread(dialog, null).activeBooking)
        // Three days ahead, as the ISO yyyy-MM-dd string LocalDate.toString gives, the same form
        // the summary's day is compared in.
        val day = LocalDate.now().plusDays(3).toString()
        asStudio.send(ChatOutgoing(dialog, ChatNewMessage(ChatKind.confirmed, offerId = booking.offerId, day = day)))
        val confirmed = asClient.thread(dialog, null)
        assertEquals(day, confirmed.summary.appointmentDay)
        // Confirmation ends the booking: no active booking remains, and the last message is of the
        // confirmed kind.
        assertNull(confirmed.activeBooking)
        assertEquals(ChatKind.confirmed, confirmed.messages.last().kind)
    }

    @Test
    fun sidesKeepTheirOwnRights() = runBlocking {
        val client = standInAccount()
        val stranger = standInAccount()
        val asClient = api(client.token, StudioChatSide.Client)
        val dialog = asClient.send(ChatOutgoing(ChatNewRequest(listOf("a1b2c3d4e5f6"), "Lada Vesta", emptyList()))).single()

        // A client can't offer a price; the queue refuses it before sending.
        assertFalse(ChatOutgoing(dialog, ChatNewMessage(ChatKind.offer, priceRubles = 100, timing = "1 день", includes = "x")).valid(StudioChatSide.Client))
        // An account that owns no studio sees no studio dialogs, and another client's dialog is not found.
        assertTrue(api(stranger.token, StudioChatSide.Studio).dialogs(null).isEmpty())
        // A second client, the stranger, tries to read the first client's dialog.
        val foreign = api(stranger.token, StudioChatSide.Client)
        // assertThrows takes a plain lambda, so the suspend call runs in a nested runBlocking; any
        // Exception passes.
        assertThrows(Exception::class.java) { runBlocking { foreign.thread(dialog, null) } }
        // Besides throwing, the API records the failure under the dialog's id.
        assertEquals(ChatReadFailure.Denied, foreign.dialogFailures.value[dialog])
        // A member without an admin membership of the studio is refused.
        val member = api(stranger.token, StudioChatSide.Member, UUID.randomUUID().toString())
        assertThrows(Exception::class.java) { runBlocking { member.dialogs(null) } }
        // A refused list read is kept in listFailure rather than under a dialog id.
        assertEquals(ChatReadFailure.Denied, member.listFailure.value)
    }
}
