/*
 * Drives the app end to end. It signs in, adds a vehicle with a make and a VIN from the Garage
 * tab, and opens the Service tab. It then watches the dossier records until the owned dossier's
 * identity section holds a make entry. The records are collected on an IO coroutine that shares
 * its latest answer through an AtomicBoolean, which the main-thread wait polls.
 */
package ru.rennono.inucar.garage

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.android.controller.ActivityController
import ru.rennono.inucar.MainActivity
import ru.rennono.inucar.R
import ru.rennono.inucar.data.sync.RecordKinds
import ru.rennono.inucar.feature.dossier.arrayAt
import ru.rennono.inucar.feature.dossier.ownedDossier
import ru.rennono.inucar.feature.dossier.textAt
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.ui.GarageContent
import ru.rennono.inucar.ui.Screen

/** VIN facts: the Service tab loads the first vehicle's VIN; the device's decoder fills the owned dossier's identity. */
@RunWith(AndroidJUnit4::class)
class VinFactsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: ActivityController<MainActivity>

    /**
     * Each test gets a fresh install and a new launch; close shuts the activity afterwards.
     */
    @Before fun start() { AppStart.bringUp(); AppStart.freshInstall(); app = AppStart.launch() }

    @After fun close() = AppStart.close(app)

    @Test
    fun theServiceTabDecodesTheVinIntoTheOwnedDossier() {
        val model = AppStart.model(app)
        AppStart.signIn(compose, model)
        compose.onNodeWithTag("personal-tab-Garage").performClick()
        // The add-vehicle button is tapped only once the garage content is Ready.
        AppStart.waitFor(compose) { (model.screen.value as? Screen.Account)?.garage is GarageContent.Ready }
        compose.onNodeWithText(AppStart.string(R.string.profil_add_vehicle)).performScrollTo().performClick()
        compose.onNodeWithText(AppStart.string(R.string.vehicle_make)).performTextInput("Лада")
        compose.onNodeWithText("VIN").performTextInput("XTA21790000000001")
        compose.onNodeWithTag("vehicle-save").performScrollTo().performClick()
        // A vehicle id in the navigation state confirms the save.
        AppStart.waitFor(compose) { model.navigation.value.vehicleId != null }
        compose.onNodeWithTag("personal-tab-Service").performClick()
        val records = model.records.value!!
        // Read off the main thread, never blocking it: the app's own writes run there.
        val decoded = java.util.concurrent.atomic.AtomicBoolean()
        // observe emits the whole dossier list on each change. Each emission recomputes the flag,
        // so it can also turn back to false.
        val reader = CoroutineScope(Dispatchers.IO).launch {
            records.observe("dossier").collect { list ->
                val owned = list.firstOrNull { it.id == RecordKinds.headerId("dossier") }?.payload?.ownedDossier()
                val identity = owned?.arrayAt("sections").orEmpty().filterIsInstance<JsonObject>().firstOrNull { it.textAt("kind") == "identity" }
                decoded.set(identity?.arrayAt("entries").orEmpty().filterIsInstance<JsonObject>().any { it.textAt("label") == "Марка" })
            }
        }
        // Waits with the limit 30. The finally block cancels the collector even when the wait
        // fails, so it never outlives the test.
        try { AppStart.waitFor(compose, 30) { decoded.get() } } finally { reader.cancel() }
    }
}
