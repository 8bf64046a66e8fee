/*
 * Unit tests for pure rules behind the vehicle editor and the account settings. applyRecognition
 * receives Compose mutable states as plain holders, with the draft values indexed by VehicleField
 * ordinal: VIN first, plate second, make and model at the end. editedIdentity decides which
 * identity value to keep for a field. AppLanguage.preferred and allowsRussianServices choose the
 * app language and gate the Russian services.
 */
package ru.rennono.inucar.profile

import androidx.compose.runtime.mutableStateOf
import java.util.concurrent.CancellationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.feature.account.allowsRussianServices
import ru.rennono.inucar.feature.garage.RecognizedVehicle
import ru.rennono.inucar.ui.VehicleField
import ru.rennono.inucar.ui.applyRecognition
import ru.rennono.inucar.ui.editedIdentity

/** The vehicle editor's recognition and identity rules, and the language and Russian-services choice. */
class ProfileRulesTest {
    /**
     * A 17-character VIN. The draft's first field must equal it for recognition to apply.
     */
    private val vin = "XTA21790000000001"

    @Test
    fun recognitionFillsOnlyAnEmptyMakeAndModel() {
        // Five draft fields: VIN, plate, an empty field, an empty make and an empty model.
        val values = mutableStateOf(arrayListOf(vin, "А123ВС77", "", "", ""))
        val editing = mutableStateOf(false)
        // The result lists the values it filled, trimmed, so "  Vesta  " becomes "Vesta", and
        // editing is switched on.
        val filled = applyRecognition(RecognizedVehicle("Lada", "  Vesta  "), "sha", vin, mutableStateOf(false), mutableStateOf("sha"), values, editing)
        assertEquals(listOf("Lada", "Vesta"), filled)
        assertEquals(listOf(vin, "А123ВС77", "", "Lada", "Vesta"), values.value)
        assertTrue(editing.value)

        // Make and model are no longer empty, so a second recognition fills nothing and "Lada"
        // stays.
        val again = applyRecognition(RecognizedVehicle("Kia", "Rio"), "sha", vin, mutableStateOf(false), mutableStateOf("sha"), values, editing)
        assertEquals(emptyList<String>(), again)
        assertEquals("Lada", values.value[VehicleField.Brand.ordinal])
    }

    @Test
    fun recognitionOfAChangedDraftIsDropped() {
        // The draft VIN "XTA2179" differs from vin, so the recognition result belongs to a changed
        // draft.
        val values = mutableStateOf(arrayListOf("XTA2179", "", "", "", ""))
        val editing = mutableStateOf(false)
        val stale = runCatching {
            applyRecognition(RecognizedVehicle("Lada", "Vesta"), "sha", vin, mutableStateOf(false), mutableStateOf("sha"), values, editing)
        }.exceptionOrNull()
        // The stale result is rejected by throwing CancellationException, and the checks below
        // show the values and the editing flag are left unchanged.
        assertTrue(stale is CancellationException)
        assertEquals("", values.value[VehicleField.Brand.ordinal])
        assertFalse(editing.value)
    }

    @Test
    fun editedIdentityKeepsAnUntouchedFieldAndTakesAClearedOne() {
        val baseline = listOf(vin, "А123ВС77", "", "Lada", "Vesta")
        val cleared = baseline.toMutableList().apply { set(VehicleField.Plate.ordinal, "") }
        // The plate was not touched, so the previous plate is kept.
        assertEquals("А123ВС77", editedIdentity(VehicleField.Plate, "А123ВС77", baseline, baseline, differentVehicle = false))
        // The plate was cleared in the edited values, so the empty value wins over the previous
        // one.
        assertEquals("", editedIdentity(VehicleField.Plate, "А123ВС77", cleared, baseline, differentVehicle = false))
        // For a different vehicle the previous plate is dropped even though the field was not
        // touched.
        assertEquals("", editedIdentity(VehicleField.Plate, "А123ВС77", baseline, baseline, differentVehicle = true))
    }

    @Test
    fun languageFollowsTheDeviceAndRussianServicesNeedRussianOrTheOptIn() {
        // German is passed over, and "tr_TR" is taken with its underscore form before the later
        // "ru". The first listed language the app supports therefore wins.
        assertEquals(AppLanguage.Turkish, AppLanguage.preferred(listOf("de-DE", "tr_TR", "ru")))
        // No supported language in the list falls back to English.
        assertEquals(AppLanguage.English, AppLanguage.preferred(listOf("de-DE")))
        // With existing data, Russian is chosen even though the device lists only English.
        assertEquals(AppLanguage.Russian, AppLanguage.preferred(listOf("en"), existingData = true))
        // Russian services are allowed by the Russian language alone, or by the opt-in for another
        // language.
        assertTrue(allowsRussianServices(AppLanguage.Russian, optedIn = false))
        assertFalse(allowsRussianServices(AppLanguage.English, optedIn = false))
        assertTrue(allowsRussianServices(AppLanguage.English, optedIn = true))
    }
}
