/*
 * Checks the invitation crypto and the guest draft's lifetime as plain JUnit. An owner invite
 * gives a link that a guest opens as role B. A part sealed by the owner opens only when named as
 * role A and with the same key; otherwise it throws AEADBadTagException. EuroDraftStore takes an
 * explicit now, so expiry is tested with fixed instants in a temporary folder.
 */
package ru.rennono.inucar.papers

import java.time.Duration
import java.time.Instant
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import ru.rennono.inucar.feature.europrotocol.EuroDraftStore
import ru.rennono.inucar.feature.europrotocol.EuroDriver
import ru.rennono.inucar.feature.europrotocol.EuroInvite
import ru.rennono.inucar.feature.europrotocol.EuroInviteExpired
import ru.rennono.inucar.feature.europrotocol.EuroRole
import ru.rennono.inucar.feature.europrotocol.isEuroprotocolInvitation

class EuroprotocolRulesTest {
    @get:Rule val folder = TemporaryFolder()

    private val driver = EuroDriver(owner = "Иванов Иван", plate = "А123ВС77")

    @Test
    fun invitePartsOpenOnlyWithTheirKeyAndSender() {
        val owner = EuroInvite.owner()
        assert(isEuroprotocolInvitation(owner.link))
        // The !! fails the test if the owner's link is not accepted as a guest invite.
        val guest = EuroInvite.guest(owner.link)!!
        assertEquals(EuroRole.B, guest.role)
        val part = owner.seal(driver)
        // The guest opens the owner's part by naming the sender's role, A, and gets back an equal
        // driver.
        assertEquals(driver, guest.open(part, EuroRole.A))
        // Sealed for the owner's role: opening it as the guest's part fails.
        assertThrows(AEADBadTagException::class.java) { guest.open(part, EuroRole.B) }
        // The same session with another key refuses the part.
        val otherKey = EuroInvite.owner().link.substringAfterLast('.')
        // The new link keeps this session's text before the last dot and swaps in another owner's
        // key after it.
        val stranger = EuroInvite.guest(owner.link.substringBeforeLast('.') + "." + otherKey)!!
        assertThrows(AEADBadTagException::class.java) { stranger.open(part, EuroRole.A) }
    }

    @Test
    fun guestDraftExpiresAfterADay() {
        val store = EuroDraftStore(folder.root, "account")
        val guest = EuroInvite.guest(EuroInvite.owner().link)!!
        val start = Instant.parse("2026-12-16T10:00:00Z")
        // Every now is an offset from start: a save at 1 hour and a reopen at 2 hours work, while
        // a save at 25 hours and an open at 26 hours throw EuroInviteExpired.
        val visit = store.openGuest(guest, now = start)
        val edited = visit.draft.copy(guestPart = driver)
        store.saveGuest(visit, edited, now = start.plus(Duration.ofHours(1)))
        assertEquals(driver, store.openGuest(guest, now = start.plus(Duration.ofHours(2))).draft.guestPart)
        assertThrows(EuroInviteExpired::class.java) {
            store.saveGuest(visit, edited, now = start.plus(Duration.ofHours(25)))
        }
        // After expiry, opening the guest draft is refused as well as saving it.
        assertThrows(EuroInviteExpired::class.java) { store.openGuest(guest, now = start.plus(Duration.ofHours(26))) }
    }
}
