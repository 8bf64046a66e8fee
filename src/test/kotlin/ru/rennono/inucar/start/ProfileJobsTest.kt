package ru.rennono.inucar.start

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.android.controller.ActivityController
import ru.rennono.inucar.MainActivity
import ru.rennono.inucar.R
import ru.rennono.inucar.data.toVehicle
import ru.rennono.inucar.feature.account.DeletionStep
import ru.rennono.inucar.ui.GarageContent
import ru.rennono.inucar.ui.InUCarViewModel
import ru.rennono.inucar.ui.Screen

/** The Profile tab's jobs for a signed-in account, from MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
class ProfileJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: ActivityController<MainActivity>
    private lateinit var model: InUCarViewModel
    private lateinit var email: String

    @Before fun start() {
        AppStart.bringUp()
        AppStart.freshInstall()
        app = AppStart.launch()
        model = AppStart.model(app)
        email = AppStart.newEmail()
        AppStart.signIn(compose, model, email)
        compose.onNodeWithTag("personal-tab-Profile").performClick()
        AppStart.waitFor(compose) { (model.screen.value as? Screen.Account)?.let { !it.offlineLocal && it.garage is GarageContent.Ready } == true }
    }

    @After fun close() = AppStart.close(app)

    private fun records() = model.records.value!!

    @Test
    fun addedVehicleIsSavedAndOpened() {
        compose.onNode(hasContentDescription(AppStart.string(R.string.profil_add_vehicle), substring = true)).performClick()
        compose.onNodeWithText(AppStart.string(R.string.vehicle_make)).performTextInput("Лада")
        compose.onNodeWithText(AppStart.string(R.string.vehicle_model)).performTextInput("Веста")
        compose.onNodeWithText("VIN").performTextInput("XTA21790000000001")
        compose.onNodeWithTag("vehicle-save").performScrollTo().performClick()
        AppStart.waitFor(compose) { model.navigation.value.profileVehicleId != null }
        val saved = runBlocking { records().get("vehicle", model.navigation.value.profileVehicleId!!) }!!.toVehicle()!!
        assertEquals("Лада" to "Веста", saved.info.brand to saved.info.modelName)
    }

    @Test
    fun ownVehicleCardOpensItInTheGarage() {
        val id = records().newId()
        // Written off the main thread, as another screen's save would be; the card follows the store.
        val written = CompletableFuture.runAsync { runBlocking { records().upsert("vehicle", id, JsonObject(mapOf("brand" to JsonPrimitive("Лада")))) } }
        AppStart.waitFor(compose) { written.isDone && ((model.screen.value as Screen.Account).garage as? GarageContent.Ready)?.vehicles?.isNotEmpty() == true }
        compose.onNode(hasContentDescription("Лада", substring = true)).performScrollTo().performClick()
        AppStart.waitFor(compose) { model.navigation.value.profileVehicleId == id }
    }

    @Test
    fun accountIsDeletedWithTheEmailCode() {
        compose.onNodeWithText(AppStart.string(R.string.profil_settings)).performScrollTo().performClick()
        compose.onNodeWithTag("profile-delete-account").performScrollTo().performClick()
        // The code field shows once the app has the server's answer, not when the stand-in logs the code.
        AppStart.waitFor(compose) { compose.onAllNodesWithTag("profile-delete-code").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("profile-delete-code").performTextInput(AppStart.emailCode(email, "account_deletion")!!)
        compose.onNodeWithText(AppStart.string(R.string.profil_delete_confirm)).performClick()
        AppStart.waitFor(compose) { model.deletion.value?.step == DeletionStep.Accepted }
        assertEquals(null, model.deletion.value?.error)
        compose.onNodeWithText(AppStart.string(R.string.close)).performClick()
        AppStart.waitFor(compose) { model.screen.value is Screen.Guest && model.deletion.value == null }
    }

    @Test
    fun walletShowsTheDailyAllowance() {
        AppStart.waitFor(compose) { (model.screen.value as Screen.Account).wallet != null }
        compose.onNodeWithText(AppStart.string(R.string.profil_daily_quota, "5", "5")).performScrollTo()
    }
}
