/*
 * Robolectric tests of the europrotocol's local data in a temporary folder. EuroDraftStore saves
 * and reloads a draft per account and refuses a guest draft. captureEuroPhoto pins a photo to the
 * nearest location fix and refuses other files. euroPapers builds driver A's policy fields from a
 * policy saved through PapersRepository. The TemporaryFolder rule gives each test a new folder, so
 * nothing carries over.
 */
package ru.rennono.inucar.papers

import android.app.Application
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.europrotocol.EuroDraftStore
import ru.rennono.inucar.feature.europrotocol.EuroDriver
import ru.rennono.inucar.feature.europrotocol.EuroGeoFix
import ru.rennono.inucar.feature.europrotocol.EuroPhotoKind
import ru.rennono.inucar.feature.europrotocol.captureEuroPhoto
import ru.rennono.inucar.feature.europrotocol.EuroInvite
import ru.rennono.inucar.feature.europrotocol.euroPapers
import ru.rennono.inucar.feature.papers.documents.PapersRepository
import ru.rennono.inucar.feature.papers.documents.RoadType

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EuroDraftTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * Driver A for both the draft test and the papers test.
     */
    private val driver = EuroDriver(owner = "Иванов Иван", plate = "А123ВС77")

    /** The wizard's draft outlives the screen; the guest's part never lands in the owner's draft file. */
    @Test
    fun draftIsSavedAndRestored() {
        val store = EuroDraftStore(folder.root, "account")
        // With no saved file, load still returns a draft, which serves as the starting point.
        val first = store.load()
        val edited = first.updateNotice(first.notice.copy(a = driver))
        store.save(edited)
        // A second store on the same folder and account reads back an equal draft, so the save
        // reached the folder and not just memory.
        assertEquals(edited, EuroDraftStore(folder.root, "account").load())
        // Another account starts afresh.
        assertNotEquals(edited.incidentID, EuroDraftStore(folder.root, "other").load().incidentID)
        // A guest invite parsed from a new owner invite's link; checkNotNull fails if the link is
        // not accepted.
        val guest = checkNotNull(EuroInvite.guest(EuroInvite.owner().link))
        // Saving the guest form of the draft through the owner's store must throw.
        assertTrue(runCatching { store.save(edited.forGuest(guest)) }.isFailure)
    }

    /** A photo takes the location fix nearest its time (within two minutes); other files are refused. */
    @Test
    fun photoTakesTheNearestLocationFix() {
        val jpeg = folder.newFile("shot.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -39)) }
        // Worked case: a photo at 1,060,000 is 60,000 from the first fix and 30,000 from the
        // second, so the second wins despite its worse accuracy. The third fix is 340,000 away.
        val fixes = listOf(EuroGeoFix(1_000_000, 5f, 55.75, 37.61), EuroGeoFix(1_090_000, 20f, 55.70, 37.50), EuroGeoFix(1_400_000, 1f, 0.0, 0.0))
        val (photo, _) = captureEuroPhoto(jpeg, EuroPhotoKind.Overview, 1_060_000, fixes)
        assertEquals(1_060_000, photo.takenAt)
        assertEquals(55.70, photo.latitude!!, 0.0)
        // At 5,000,000 the nearest fix is 3,600,000 away, so no location is set.
        assertEquals(null, captureEuroPhoto(jpeg, EuroPhotoKind.Overview, 5_000_000, fixes).first.latitude)
        val text = folder.newFile("note.txt").apply { writeText("не фото") }
        // The text file is refused by throwing.
        assertTrue(runCatching { captureEuroPhoto(text, EuroPhotoKind.Overview, 0, fixes) }.isFailure)
    }

    /** Driver A is prefilled from the policy kept in the papers. */
    @Test
    fun driverFormTakesThePolicyFromThePapers() = runBlocking {
        val local = LocalRecords(folder.root, "account")
        PapersRepository(local, null).saveRoad(RoadType.POLICY, null, buildJsonObject {
            put("series", "ХХХ"); put("number", "0123456789"); put("insurer", "Страховщик"); put("endDate", "2027-01-09")
        }, emptyMap())
        // A null vehicle reads the saved policy. applyTo lays its fields over the given driver.
        val filled = checkNotNull(local.euroPapers(null, ZoneId.of("Europe/Moscow"))).applyTo(driver)
        // Series and number are joined by one space.
        assertEquals("ХХХ 0123456789", filled.policy)
        assertEquals("Страховщик", filled.insurer)
        // Fields the papers do not supply, such as the owner's name, stay as given.
        assertEquals(driver.owner, filled.owner)
        // An unknown vehicle gets no other car's papers.
        assertEquals(null, local.euroPapers("veh-unknown", ZoneId.of("Europe/Moscow")))
    }
}
