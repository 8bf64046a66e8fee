package ru.rennono.inucar.garage

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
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
        AppStart.waitFor(compose) { model.navigation.value.vehicleId != null }
        AppStart.waitFor(compose) { shown(AppStart.string(R.string.garage_vehicle_vin, "XTA21790000000001")) }
        compose.runOnIdle { model.openGarage() }
        AppStart.waitFor(compose) { shown("Лада Веста") }
        compose.onNode(hasText("Лада Веста", substring = true)).performClick()
        AppStart.waitFor(compose) { shown(AppStart.string(R.string.garage_vehicle_vin, "XTA21790000000001")) }
        val vehicle = (model.garage.value as GarageContent.Ready).vehicles.single()
        compose.onNodeWithTag("personal-tab-Profile").performClick()
        compose.runOnIdle { model.openProfileVehicle(vehicle) }
        AppStart.waitFor(compose) { compose.onAllNodes(hasTestTag("garage-vehicle-facts")).fetchSemanticsNodes().isNotEmpty() }
    }
}
