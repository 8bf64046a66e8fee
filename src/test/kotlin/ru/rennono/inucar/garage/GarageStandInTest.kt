/*
 * Exercises the vehicle check and the market price as the garage runs them, without any UI.
 * `StandIn.start` runs before each test. The check test signs in a fresh account, builds a
 * `VehicleCheckSession` from a new archive and an authorised client, and then asserts a fixed
 * sequence. A first submit without acceptance must ask for consent; a second with acceptance must
 * start a pending check; one `pollPending` must turn it into a ready report whose specs repeat the
 * details sent. The market test shows a refresh with no listings presenting as `Empty`.
 */
package ru.rennono.inucar.garage

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.rennono.inucar.feature.dossier.CheckPurpose
import ru.rennono.inucar.feature.dossier.CheckStartOutcome
import ru.rennono.inucar.feature.dossier.CheckVehicleDetails
import ru.rennono.inucar.feature.dossier.OpenVehicleCheckClient
import ru.rennono.inucar.feature.dossier.VehicleCheckArchive
import ru.rennono.inucar.feature.dossier.VehicleCheckSession
import ru.rennono.inucar.feature.dossier.checkTarget
import ru.rennono.inucar.feature.garage.MarketPricePresentation
import ru.rennono.inucar.feature.garage.MarketPriceStore
import ru.rennono.inucar.feature.garage.MarketSubject
import ru.rennono.inucar.feature.garage.marketPricePresentation
import ru.rennono.inucar.stubs.StandIn

/** The vehicle check and the market price, as the garage runs them, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GarageStandInTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before fun start() { StandIn.start() }

    @Test
    fun checkAsksForConsentThenTurnsFromPendingToAResultOfTheVehicleSent() = runBlocking {
        // A random address per run means each test signs in to a new account.
        val token = GarageTestCalls.signIn("check-${UUID.randomUUID()}@mail.example")
        // The archive sits in `noBackupFilesDir` under a random id, and the client hands the
        // signed-in token to every authorised block.
        val session = VehicleCheckSession(
            VehicleCheckArchive(app.noBackupFilesDir, UUID.randomUUID().toString()),
            OpenVehicleCheckClient(authorized = { block -> block(token) }),
        )
        // `!!` fails the test at once if `checkTarget` rejects this VIN and number pair.
        val target = checkTarget("XTA21099043412345", "А123ВС77")!!
        val vesta = CheckVehicleDetails("Лада", "Веста", 2021)
        suspend fun submit(accepting: Boolean) =
            session.submit(target, CheckPurpose.databases, vesta, accepting, {}, { true }, { true })
        // Not accepting while no consent is recorded asks for consent and starts nothing.
        assertEquals(CheckStartOutcome.ConsentRequired, submit(accepting = false))
        val started = submit(accepting = true) as CheckStartOutcome.Started
        assertTrue(started.reply.check!!.pending)
        // A single poll is expected to turn the pending check into a ready report.
        session.pollPending()
        val ready = session.data.readyReport(started.reply.check!!.jobId)!!
        // Flattens the specs facts into key to value pairs, so the sent details can be compared as
        // one map.
        val specs = ready.items.single { it.id == "specs" }.facts.associate { it.key to it.value }
        // The year comes back as the string "2021", not the integer sent.
        assertEquals(mapOf("make" to "Лада", "model" to "Веста", "year" to "2021"), specs)
        // After this one check the client reports four tryons available.
        assertEquals(4, session.client.availableTryons())
    }

    @Test
    fun marketPriceWithoutListingsIsShownAsEmpty() = runBlocking {
        // No listings have been added for this subject, so the refresh finds no analogs.
        val snapshot = MarketPriceStore(app).refresh(MarketSubject("Лада", "Веста", 2021, null, null, null))
        assertEquals(0, snapshot.report.analogCount)
        // With zero analogs, online and without a failure, the card presents `Empty` rather than a
        // price.
        assertEquals(MarketPricePresentation.Empty, marketPricePresentation(snapshot, offline = false, failed = false))
    }
}
