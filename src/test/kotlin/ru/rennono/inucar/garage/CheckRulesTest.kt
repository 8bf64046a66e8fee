/*
 * Unit-tests the vehicle-check rules without UI or network. `authorizeVehicleCheck` gets fixed
 * collaborators, so only the consent it is handed and the `accepting` flag vary between cases. The
 * tests pin three things: the outcome and which version reaches `start`, the wallet shapes
 * `decodeCheckBalance` accepts, and the exact thirty-day cutoff plus the own-id exclusion for
 * purchase candidates.
 */
package ru.rennono.inucar.garage

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.rennono.inucar.feature.dossier.CheckReply
import ru.rennono.inucar.feature.dossier.CheckStartOutcome
import ru.rennono.inucar.feature.dossier.VehicleCheckConsent
import ru.rennono.inucar.feature.dossier.authorizeVehicleCheck
import ru.rennono.inucar.feature.dossier.decodeCheckBalance
import org.junit.Assert.assertNull
import java.time.Instant
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import ru.rennono.inucar.feature.dossier.isCurrentCandidate
import ru.rennono.inucar.feature.dossier.isVisibleCandidate

/** Vehicle checks: only the current consent version lets a check start; the balance comes from the wallet; candidates expire. */
class CheckRulesTest {
    /**
     * `current` reports `isCurrent` true and `stale` reports false; the tests rely only on these
     * two states and on `current`'s first argument reaching `start`.
     */
    private val current = VehicleCheckConsent("2026-12-04", "2026-12-10T10:00:00Z")
    private val stale = VehicleCheckConsent("2026-01-01", "2026-02-01T10:00:00Z")

    /**
     * Runs the suspend call blocking and returns the outcome paired with the version `start`
     * received, or null if `start` never ran.
     */
    private fun authorize(consent: VehicleCheckConsent?, accepting: Boolean): Pair<CheckStartOutcome, String?> = runBlocking {
        var started: String? = null
        // The `isCurrent` callback always answers true. So when a stale consent still ends in
        // `ConsentRequired`, that result comes from the consent `update` returned, not from this
        // callback.
        val outcome = authorizeVehicleCheck(
            accepting = accepting,
            update = { consent },
            isCurrent = { true },
            save = {},
            start = { version -> started = version; CheckReply("ok") },
        )
        outcome to started
    }

    @Test
    fun consentVersionDecides() {
        assertTrue(current.isCurrent)
        assertFalse(stale.isCurrent)
        val (ok, version) = authorize(current, accepting = false)
        assertTrue(ok is CheckStartOutcome.Started)
        // `start` was called with exactly the current consent's version string.
        assertEquals("2026-12-04", version)
    }

    @Test
    fun staleOrMissingConsentIsAskedForAgain() {
        // A null second element shows `start` never ran for a stale or absent consent.
        assertEquals(CheckStartOutcome.ConsentRequired to null, authorize(stale, accepting = false))
        assertEquals(CheckStartOutcome.ConsentRequired to null, authorize(null, accepting = false))
        // Accepting that the server did not record is a failure, not a start.
        assertEquals(CheckStartOutcome.ConsentFailed to null, authorize(null, accepting = true))
    }

    @Test
    fun balanceIsDailyLeftPlusBonusOnlyForTheFiveADayWallet() {
        // `daily_total` 5 with `daily_left` 3 and `bonus` 2 gives 3 + 2 = 5.
        assertEquals(5, decodeCheckBalance("""{"wallet":{"daily_total":5,"daily_left":3,"bonus":2}}"""))
        // Any `daily_total` other than 5 decodes to null, even with a valid left and bonus.
        assertNull(decodeCheckBalance("""{"wallet":{"daily_total":10,"daily_left":3,"bonus":2}}"""))
        // Six left out of a daily total of five is rejected as inconsistent.
        assertNull(decodeCheckBalance("""{"wallet":{"daily_total":5,"daily_left":6,"bonus":0}}"""))
        // Without `daily_left` there is no balance at all, not a zero.
        assertNull(decodeCheckBalance("""{"wallet":{"daily_total":5,"bonus":0}}"""))
    }

    @Test
    fun aPurchaseCandidateExpiresThirtyDaysAfterItWasMade() {
        // 2026-11-01T12:00Z plus thirty days is 2026-12-01T12:00Z. One second earlier the
        // candidate is still current; at that instant it no longer is, so the cutoff is exclusive.
        val made = Instant.parse("2026-11-01T12:00:00Z")
        val item = buildJsonObject {
            put("id", JsonPrimitive("c1")); put("purpose", JsonPrimitive("purchaseCandidate"))
            put("createdAt", JsonPrimitive(made.toString()))
        }
        assertTrue(isCurrentCandidate(item, Instant.parse("2026-12-01T11:59:59Z")))
        assertFalse(isCurrentCandidate(item, Instant.parse("2026-12-01T12:00:00Z")))
        // The owned dossier's own id is never listed as a candidate.
        assertFalse(isVisibleCandidate(item, "c1", made))
        // The same item stays visible when the owned dossier has a different id.
        assertTrue(isVisibleCandidate(item, "owned", made))
    }
}
