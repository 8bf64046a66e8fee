/*
 * Plays both phones of a two-phone europrotocol against the StandIn invite server. The owner
 * creates the session and sends driver A, and the guest joins through the owner's link and sends
 * driver B. Each side then receives the other's part into a saved draft. Finishing the guest
 * closes the session, after which a read throws EuroInviteExpired.
 */
package ru.rennono.inucar.papers

import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.rennono.inucar.feature.europrotocol.EuroDraft
import ru.rennono.inucar.feature.europrotocol.EuroDriver
import ru.rennono.inucar.feature.europrotocol.EuroExchange
import ru.rennono.inucar.feature.europrotocol.EuroInvite
import ru.rennono.inucar.feature.europrotocol.EuroInviteApi
import ru.rennono.inucar.feature.europrotocol.EuroInviteExpired
import ru.rennono.inucar.feature.europrotocol.EuroNotice
import ru.rennono.inucar.feature.europrotocol.EuroOperation
import ru.rennono.inucar.stubs.StandIn

/** The two-phone exchange through the invite server: sealed parts go both ways, a closed session is gone. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EuroExchangeStandInTest {
    @Before fun start() { StandIn.start() }

    @Test
    fun ownerAndGuestSwapTheirParts() = runBlocking<Unit> {
        val api = EuroInviteApi()
        val saved = mutableListOf<EuroDraft>()
        // The exchange gets the network call and a save callback. Each draft it persists is
        // appended to saved, so saved.last() is the newest.
        val exchange = EuroExchange({ operation, invite, driver -> api.perform(operation, invite, driver) }, { saved += it })
        val owner = EuroInvite.owner()
        // The session must exist on the server before either side sends.
        api.perform(EuroOperation.Create, owner)
        val a = EuroDriver(owner = "Иванов Иван", plate = "А123ВС77")
        val ownerDraft = EuroDraft(notice = EuroNotice(a = a), ownerInvite = owner, invitePublished = true)
        exchange.sendOwner(ownerDraft)
        // Nothing from the guest yet.
        assertFalse(exchange.refreshOwner(ownerDraft))

        val guest = checkNotNull(EuroInvite.guest(owner.link))
        val b = EuroDriver(owner = "Петров Пётр", plate = "В456ОР99")
        val guestDraft = EuroDraft().forGuest(guest).copy(guestPart = b)
        // sendGuest returns true on success. Because the owner sent first, the guest's saved draft
        // already holds driver A as its result.
        assertTrue(exchange.sendGuest(guestDraft) {})
        assertEquals(a, saved.last().guestResult)

        // Once the guest's part is on the server, refresh reports true and saves a draft whose
        // notice has driver B.
        assertTrue(exchange.refreshOwner(ownerDraft))
        assertEquals(b, saved.last().notice.b)
        exchange.finishGuest(owner) {}
        // After finishGuest the session is closed, so reading it throws EuroInviteExpired.
        assertThrows(EuroInviteExpired::class.java) { api.perform(EuroOperation.Read, owner) }
    }
}
