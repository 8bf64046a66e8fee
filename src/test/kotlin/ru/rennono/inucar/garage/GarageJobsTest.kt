/*
 * UI tests of the Garage tab through `MainActivity` for a freshly signed-in owner. Each starts
 * from a fresh install and waits for an online `Ready` garage. Most tests drive the screen by
 * string resources and test tags, then wait on the view model's `navigation`, `garage` and
 * `screen` state or on shown text. One test skips the UI and calls the data functions off the main
 * thread to pin which vehicle a promoted candidate replaces. The quiz test sets the debuggable
 * flag on the shared application context and clears it in `finally`.
 */
package ru.rennono.inucar.garage

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import androidx.test.core.app.ApplicationProvider
import androidx.compose.runtime.mutableStateOf
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import ru.rennono.inucar.data.VehicleInfo
import ru.rennono.inucar.data.saveVehicle
import ru.rennono.inucar.feature.dossier.promoteCandidate
import ru.rennono.inucar.feature.dossier.saveCandidate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import ru.rennono.inucar.feature.garage.loadGarageLiveRound
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.android.controller.ActivityController
import ru.rennono.inucar.MainActivity
import ru.rennono.inucar.R
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.ui.GarageContent
import ru.rennono.inucar.ui.InUCarViewModel
import ru.rennono.inucar.ui.Screen

/** The Garage tab's jobs for a signed-in owner, from MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
class GarageJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: ActivityController<MainActivity>
    private lateinit var model: InUCarViewModel

    @Before fun start() {
        AppStart.bringUp()
        AppStart.freshInstall()
        app = AppStart.launch()
        model = AppStart.model(app)
        AppStart.signIn(compose, model)
        compose.onNodeWithTag("personal-tab-Garage").performClick()
        // The same online-`Ready` wait as the other garage tests, so a test never acts on a garage
        // that is still offline or loading.
        AppStart.waitFor(compose) { (model.screen.value as? Screen.Account)?.let { !it.offlineLocal && it.garage is GarageContent.Ready } == true }
    }

    @After fun close() = AppStart.close(app)

    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aVehicleAddedInTheGarageIsListedAndItsPageOpensFromTheTabAndTheProfile() {
        compose.onNodeWithText(AppStart.string(R.string.profil_add_vehicle)).performScrollTo().performClick()
        compose.onNodeWithText(AppStart.string(R.string.vehicle_make)).performTextInput("Лада")
        compose.onNodeWithText(AppStart.string(R.string.vehicle_model)).performTextInput("Веста")
        compose.onNodeWithText("VIN").performTextInput("XTA21790000000001")
        compose.onNodeWithTag("vehicle-save").performScrollTo().performClick()
        // A non-null `vehicleId` shows the save moved navigation to the new vehicle's page.
        AppStart.waitFor(compose) { model.navigation.value.vehicleId != null }
        AppStart.waitFor(compose) { shown(AppStart.string(R.string.garage_vehicle_vin, "XTA21790000000001")) }
        // `openGarage` runs on the idle main thread, where the view model expects calls from the
        // UI.
        compose.runOnIdle { model.openGarage() }
        AppStart.waitFor(compose) { shown("Лада Веста") }
        compose.onNode(hasText("Лада Веста", substring = true)).performClick()
        AppStart.waitFor(compose) { shown(AppStart.string(R.string.garage_vehicle_vin, "XTA21790000000001")) }
        // `single` fails unless exactly one vehicle was saved.
        val vehicle = (model.garage.value as GarageContent.Ready).vehicles.single()
        compose.onNodeWithTag("personal-tab-Profile").performClick()
        // Opening the same vehicle from the profile must show the same facts block.
        compose.runOnIdle { model.openProfileVehicle(vehicle) }
        AppStart.waitFor(compose) { compose.onAllNodes(hasTestTag("garage-vehicle-facts")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theEditorOfASavedVehicleShowsItsRegistrationNumber() {
        compose.onNodeWithText(AppStart.string(R.string.profil_add_vehicle)).performScrollTo().performClick()
        compose.onNodeWithText(AppStart.string(R.string.vehicle_make)).performTextInput("Лада")
        compose.onNodeWithText(AppStart.string(R.string.vehicle_model)).performTextInput("Веста")
        // Only the registration-certificate field is filled, with no VIN.
        compose.onNodeWithText(AppStart.string(R.string.vehicle_sts_hint)).performScrollTo().performTextInput("99 АА 123456")
        compose.onNodeWithTag("vehicle-save").performScrollTo().performClick()
        AppStart.waitFor(compose) { model.navigation.value.vehicleId != null && shown(AppStart.string(R.string.garage_edit_vehicle)) }
        compose.onNodeWithText(AppStart.string(R.string.garage_edit_vehicle)).performScrollTo().performClick()
        // Both matchers apply to one node, so the field labelled with the hint must also hold the
        // saved number.
        AppStart.waitFor(compose) { compose.onAllNodes(hasText(AppStart.string(R.string.vehicle_sts_hint)) and hasText("99 АА 123456")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theVehicleEditorOpenedFromTheProfileShowsWhatAFullVinSays() {
        compose.onNodeWithTag("personal-tab-Profile").performClick()
        compose.onNode(hasContentDescription(AppStart.string(R.string.profil_add_vehicle), substring = true)).performClick()
        AppStart.vehicleEditor(compose)
        compose.onNodeWithText("VIN").performTextInput("XTA21790000000001")
        AppStart.waitFor(compose) { shown(AppStart.string(R.string.handbook_vin_hint_title)) }
        // The decoded make is formatted through `handbook_vin_field` with the paint-make label and
        // "LADA (АвтоВАЗ)".
        assertTrue(shown(AppStart.string(R.string.handbook_vin_field, AppStart.string(R.string.handbook_paint_make), "LADA (АвтоВАЗ)")))
    }

    @Test
    fun aFutureCarCandidateIsPromotedToTheGarage() {
        compose.onNodeWithText(AppStart.string(R.string.garage_future_title)).performScrollTo().performClick()
        compose.onNodeWithText("VIN").performTextInput("XTA21790000000001")
        compose.onNodeWithText(AppStart.string(R.string.garage_future_create)).performClick()
        // The candidate's page is the classic dossier, a debug build's; back to the garage and in again.
        AppStart.waitFor(compose) { !shown(AppStart.string(R.string.garage_future_create)) }
        compose.runOnIdle { app.get().onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText(AppStart.string(R.string.garage_future_title)).performScrollTo().performClick()
        // The promote action is offered on the candidate's entry after coming back.
        AppStart.waitFor(compose) { shown(AppStart.string(R.string.garage_future_promote)) }
        compose.onNodeWithText(AppStart.string(R.string.garage_future_promote)).performScrollTo().performClick()
        AppStart.waitFor(compose) { shown(AppStart.string(R.string.garage_vehicle_vin, "XTA21790000000001")) }
        // Exactly one vehicle afterwards, so promotion did not leave a duplicate.
        assertEquals(1, (model.garage.value as GarageContent.Ready).vehicles.size)
    }

    @Test
    fun aPromotedCandidateTakesTheVehicleWithoutVinThatIsNotTheLatest() {
        val records = model.records.value!!
        // Runs the data functions off the main thread, outside the UI, and returns the vehicles
        // listed after promotion.
        val vehicles = AppStart.offMain(compose) {
            records.saveVehicle(UUID.randomUUID().toString(), VehicleInfo(brand = "Лада", modelName = "Нива"), VehicleInfo(), true, false, null)
            // The short pause makes the VIN-carrying Гранта the later of the two saves.
            delay(10)
            records.saveVehicle(UUID.randomUUID().toString(), VehicleInfo(brand = "Лада", modelName = "Гранта", vin = "XTA21900000000002"), VehicleInfo(), true, false, null)
            val candidate = mutableStateOf<String?>(null)
            // The candidate's id is written into `candidate`; `promoteCandidate` reads it from
            // there next.
            saveCandidate(records, ApplicationProvider.getApplicationContext(), "XTA21790000000001", mutableStateOf(null), mutableStateOf(null), candidate, mutableStateOf(""), mutableStateOf(true))
            records.promoteCandidate(candidate.value!!)
            records.list("vehicle")
        }
        // Two vehicles remain rather than three, so promotion took over an existing vehicle
        // instead of adding one.
        assertEquals(2, vehicles.size)
    }

    @Test
    fun theGarageLiveQuizIsPlayedAndShared() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // The quiz is a debug build's (journalLabAvailable).
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        try {
            // The same round the UI will play, loaded up front so the test knows each question's
            // correct option.
            val round = runBlocking { loadGarageLiveRound(context) }
            compose.onNodeWithText(AppStart.string(R.string.garage_live_title)).performScrollTo().performClick()
            round.forEachIndexed { index, question ->
                AppStart.waitFor(compose) { shown(question.prompt) }
                // Picks the option whose id equals `correct` and that is clickable, not the prompt
                // text.
                compose.onNode(hasText(question.options.first { it.id == question.correct }.title) and hasClickAction()).performScrollTo().performClick()
                // The last question shows a finish button; every earlier one shows next.
                val next = if (index == round.lastIndex) R.string.garage_live_finish else R.string.garage_live_next
                compose.onNodeWithText(AppStart.string(next)).performScrollTo().performClick()
            }
            AppStart.waitFor(compose) { shown(AppStart.string(R.string.garage_live_finished)) }
            compose.onNodeWithText(AppStart.string(R.string.garage_live_share)).performScrollTo().performClick()
            // Sharing launches a system chooser rather than a specific app.
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(app.get()).nextStartedActivity.action)
        } finally {
            // Cleared even when the test fails, so the debug flag does not leak into later tests.
            context.applicationInfo.flags = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        }
    }

    @Test
    fun theVehiclePagesPapersSlotOpensThePapersShelf() {
        compose.onNodeWithText(AppStart.string(R.string.profil_add_vehicle)).performScrollTo().performClick()
        compose.onNodeWithText(AppStart.string(R.string.vehicle_make)).performTextInput("Лада")
        compose.onNodeWithText(AppStart.string(R.string.vehicle_model)).performTextInput("Веста")
        // Saved without a VIN; the papers slot still shows on the page.
        compose.onNodeWithTag("vehicle-save").performScrollTo().performClick()
        AppStart.waitFor(compose) { compose.onAllNodes(hasTestTag("garage-vehicle-facts")).fetchSemanticsNodes().isNotEmpty() }
        // The papers slot carries the papers part's caption; it opens the shelf in place of the page.
        compose.onNode(hasText("ОСАГО", substring = true)).performScrollTo().performClick()
        AppStart.waitFor(compose) {
            // The facts block disappears and the papers heading appears, showing the shelf took
            // the page's place.
            compose.onAllNodes(hasTestTag("garage-vehicle-facts")).fetchSemanticsNodes().isEmpty() && shown(AppStart.string(R.string.garage_papers))
        }
        compose.runOnIdle { app.get().onBackPressedDispatcher.onBackPressed() }
        // Back returns to the vehicle page instead of leaving the garage.
        AppStart.waitFor(compose) { compose.onAllNodes(hasTestTag("garage-vehicle-facts")).fetchSemanticsNodes().isNotEmpty() }
    }
}
