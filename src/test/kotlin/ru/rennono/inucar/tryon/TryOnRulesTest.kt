/*
 * Runs plain unit tests of the try-on rules, with no activity or network. They cover canStartTryOn
 * against wallets built from JSON, TryOnOperationStore's recovery when its files go missing,
 * TryOnCatalogRefresh's integrity checks on the bundled films, the interior console's back
 * handling, and ManagedVehicleRecognition falling back to device analysis when the server call
 * fails. The wallet helper builds the raw envelope and resolves it, so each case varies only
 * daily_left, daily_total and the studio tier. Files go under a TemporaryFolder that JUnit removes
 * after each test.
 */
package ru.rennono.inucar.tryon

import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import ru.rennono.inucar.feature.tryon.FilmCatalogResponse
import ru.rennono.inucar.feature.tryon.LostTryOnReceipt
import ru.rennono.inucar.feature.tryon.TryOnCatalog
import ru.rennono.inucar.feature.tryon.TryOnCatalogRefresh
import ru.rennono.inucar.feature.tryon.TryOnLook
import ru.rennono.inucar.feature.tryon.TryOnOperationStore
import ru.rennono.inucar.feature.tryon.TryOnWallet
import ru.rennono.inucar.feature.tryon.WalletEnvelope
import ru.rennono.inucar.feature.tryon.canStartTryOn
import ru.rennono.inucar.feature.tryon.filmCatalogSha
import ru.rennono.inucar.feature.tryon.interior.InteriorConsolePanel
import ru.rennono.inucar.feature.tryon.interior.InteriorConsoleSelection
import ru.rennono.inucar.feature.tryon.interior.InteriorConsoleZone
import ru.rennono.inucar.feature.tryon.interior.handleBackFromConsole
import androidx.compose.runtime.mutableStateOf

/** The try-on rules: allowance and quota, receipt recovery, catalog integrity. */
class TryOnRulesTest {
    /**
     * Gives each test its own directory for store roots and cache files.
     */
    @get:Rule val folder = TemporaryFolder()
    private val account = "acc-1"
    private val look = TryOnLook(filmId = "stek-dynoshield-black")

    /**
     * rendersLeft and daily_left both take dailyLeft, with renderCost 1 and bonus 0; studio adds a
     * wallet of tier "pro", otherwise it stays null.
     */
    private fun wallet(dailyLeft: Int, dailyTotal: Int = 5, studio: Boolean = false): TryOnWallet =
        WalletEnvelope(
            wallet = buildJsonObject {
                put("rendersLeft", dailyLeft)
                put("renderCost", 1)
                put("daily_left", dailyLeft)
                put("daily_total", dailyTotal)
                put("bonus", 0)
            },
            studio = if (studio) ru.rennono.inucar.feature.tryon.TryOnStudioWallet(tier = "pro") else null,
        ).resolved()

    @Test fun allowanceAndQuota() {
        val fresh = wallet(dailyLeft = 5)
        assertEquals(5, fresh.allowance?.dailyLeft)
        assertTrue(canStartTryOn(fresh, look))
        // An empty allowance stops the render; an empty look too.
        assertFalse(canStartTryOn(wallet(dailyLeft = 0), look))
        assertFalse(canStartTryOn(fresh, TryOnLook()))
        // The daily total must be 5, otherwise the allowance is not trusted.
        assertNull(wallet(dailyLeft = 3, dailyTotal = 10).allowance)
        // Studio renders need a studio tier.
        assertFalse(canStartTryOn(fresh, look, studioCarId = "car-1"))
        // Two renders left plus a studio tier is enough for a studio render of car-1.
        assertTrue(canStartTryOn(wallet(dailyLeft = 2, studio = true), look, studioCarId = "car-1"))
    }

    @Test fun operationStoreRecovery() {
        val root = folder.newFolder("tryon")
        val store = TryOnOperationStore(root)
        // Stages the operation for this account with the look and photo bytes; the returned key is
        // compared with later loads.
        val started = store.begin(account, look, byteArrayOf(1, 2, 3))
        // A second begin keeps the pending operation.
        assertEquals(started.key, store.begin(account, TryOnLook(), byteArrayOf(9)).key)
        // pending.json lost in a crash: the recovery copy brings the operation back.
        assertTrue(File(root, "$account/pending.json").delete())
        assertEquals(started.key, store.load(account)?.key)
        // Both records lost while the photo stays: the receipt counts as lost.
        assertTrue(File(root, "$account/recovery.json").delete())
        assertThrows(LostTryOnReceipt::class.java) { store.load(account) }
        // A crash between staging and upload left only the staging record and no photo: recovery
        // drops it and says so.
        val root2 = folder.newFolder("tryon2")
        val other = TryOnOperationStore(root2)
        val staged = other.begin(account, look, byteArrayOf(4, 5))
        val recovery = File(root2, "$account/recovery.json")
        val record = Json.parseToJsonElement(recovery.readText()) as JsonObject
        // Adding the pair to the parsed map keeps every other field and sets staging to true, as
        // if the crash came before upload.
        recovery.writeText(JsonObject(record + ("staging" to JsonPrimitive(true))).toString())
        // && short-circuits, so the photo from source(staged) is deleted only after pending.json
        // is.
        assertTrue(File(root2, "$account/pending.json").delete() && other.source(staged).delete())
        // The pair reads as no operation to resume (null) together with true, the sign that a
        // staged record was dropped.
        assertEquals(null to true, other.loadForRecovery(account))
    }

    @Test fun catalogIntegrityCheck() = runBlocking {
        // Relative to the working directory, which Gradle sets to the module root for unit tests.
        val bundled = File("src/main/assets/tryon/Catalogs/films.json").readBytes()
        // The refresh is given the SHA of the bundled bytes together with a cache file that starts
        // empty.
        val refresh = TryOnCatalogRefresh(folder.newFile("films-cache.json"), filmCatalogSha(bundled))
        val items = Json.parseToJsonElement(bundled.decodeToString()).jsonArray
        // The hash of the re-serialised items array, which each test body declares as itemsSha256.
        val itemsSha = filmCatalogSha(items.toString().encodeToByteArray())
        // count is a parameter so one body can claim a size its items do not have; revision is
        // "films-v1." followed by the first 12 characters of itemsSha.
        fun body(count: Int) = buildJsonObject {
            put("schemaVersion", 1); put("catalog", "films"); put("revision", "films-v1.${itemsSha.take(12)}")
            put("itemsSha256", itemsSha); put("count", count); put("items", items)
        }.toString().encodeToByteArray()
        val good = body(items.size)
        // The lambda stands for the fetch: it returns the body, an ETag quoting the body's own
        // SHA, and the items hash.
        val revision = refresh.refresh(null) { FilmCatalogResponse.Data(good, "\"${filmCatalogSha(good)}\"", itemsSha) }
        assertEquals(items.size, revision.films.size)
        assertNotNull(refresh.cached())
        // A body whose ETag does not carry its own hash is refused, and so is a wrong count.
        assertThrows(IllegalArgumentException::class.java) {
            // The ETag here is not the body's hash, so the refresh must reject the body with
            // IllegalArgumentException.
            runBlocking { refresh.refresh(null) { FilmCatalogResponse.Data(good, "\"${"0".repeat(64)}\"", itemsSha) } }
        }
        // With n items in the array this body claims n + 1, while its ETag and items hash are both
        // correct.
        val wrongCount = body(items.size + 1)
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { refresh.refresh(null) { FilmCatalogResponse.Data(wrongCount, "\"${filmCatalogSha(wrongCount)}\"", itemsSha) } }
        }
        // The bundled catalog loads whole: every preset resolves against it.
        val catalog = TryOnCatalog.load { name -> File("src/main/assets/tryon/Catalogs/$name.json").readText() }
        assertTrue(catalog.presets.isNotEmpty())
        // Passes as long as resolving the presets' references throws nothing.
        catalog.withReferences({ null }, null)
        // Makes runBlocking, and with it the test method, return Unit as JUnit needs, instead of
        // the value of withReferences.
        Unit
    }

    @Test fun interiorZoneSelection() {
        // The wheel has no stitch panel; seats do.
        val wheel = InteriorConsoleSelection().edit(InteriorConsoleZone.Wheel)
        assertEquals(InteriorConsoleZone.Wheel, wheel.highlightedZone)
        // openStitch on the wheel returns the selection unchanged, as there is no stitch panel to
        // open.
        assertEquals(wheel, wheel.openStitch())
        val stitch = mutableStateOf(InteriorConsoleSelection().edit(InteriorConsoleZone.Seats).openStitch())
        assertEquals(InteriorConsolePanel.Stitch, stitch.value.panel)
        // Back returns to the kit first, and only then leaves the screen.
        var closed = false
        // Takes the close callback and the state holder, and either steps the panel back or calls
        // close.
        handleBackFromConsole({ closed = true }, stitch)
        assertEquals(InteriorConsolePanel.Kit, stitch.value.panel)
        assertNull(stitch.value.highlightedZone)
        assertFalse(closed)
        handleBackFromConsole({ closed = true }, stitch)
        assertTrue(closed)
    }

    @Test
    fun failedServerRecognitionFallsBackToTheDevice() = runBlocking {
        // The server request fails as an IOException, and the local analysis reports a 1600×1200
        // scene with one vehicle.
        val recognition = ru.rennono.inucar.feature.tryon.ManagedVehicleRecognition(
            isAuthorized = { true },
            request = { _, _, _ -> throw java.io.IOException("vehicle-recognition: 503") },
            redact = { it },
            analyzeLocally = { ru.rennono.inucar.feature.tryon.LocalVehicleScene(1600, 1200, vehicleCount = 1) },
        )
        // The lambda supplies the photo bytes on demand; a single byte is enough because
        // analyzeLocally ignores them.
        val report = recognition.recognize(ru.rennono.inucar.feature.tryon.TryOnVehicleSource.Library) { byteArrayOf(1) }
        // Even with one vehicle found, the local result still needs the user's confirmation.
        assertEquals(ru.rennono.inucar.feature.tryon.TryOnRecognitionStatus.NeedsConfirmation, report.status)
        assertFalse(report.usedServer)
    }
}
