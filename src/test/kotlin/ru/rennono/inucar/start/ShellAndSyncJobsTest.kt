/*
 * Launches MainActivity fresh for each test. One test checks the tab bar and Back, the other
 * checks that account records sync both ways. For sync, the test saves a vehicle in the app, then
 * finds it through a separate InUCarApi client signed in by the same email. It then writes a
 * record from that client and waits for the app's garage to show it. The client's blocking calls
 * run inside AppStart.offMain.
 */
package ru.rennono.inucar.start

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.delay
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
import ru.rennono.inucar.data.InUCarApi
import ru.rennono.inucar.data.sync.SyncRecord
import ru.rennono.inucar.ui.GarageContent
import ru.rennono.inucar.ui.Screen
import ru.rennono.inucar.ui.shell.AppTab

/** The tab bar with the back rule, and background sync of the account's records, from MainActivity. */
@RunWith(AndroidJUnit4::class)
class ShellAndSyncJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: ActivityController<MainActivity>

    @Before fun start() {
        AppStart.bringUp()
        AppStart.freshInstall()
        app = AppStart.launch()
    }

    @After fun close() = AppStart.close(app)

    @Test
    fun tabBarSwitchesAndBackReturnsToTheStartTab() {
        val model = AppStart.model(app)
        // A fresh launch opens on the TryOn tab.
        assertEquals(AppTab.TryOn, model.navigation.value.selectedTab)
        compose.onNodeWithTag("personal-tab-Studios").performClick()
        compose.waitForIdle()
        assertEquals(AppTab.Studios, model.navigation.value.selectedTab)
        // Back from another tab returns to TryOn.
        app.get().onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        assertEquals(AppTab.TryOn, model.navigation.value.selectedTab)
    }

    @Test
    fun recordsGoUpAndComeDown() {
        val model = AppStart.model(app)
        val email = AppStart.newEmail()
        AppStart.signIn(compose, model, email)
        compose.onNodeWithTag("personal-tab-Profile").performClick()
        compose.onNode(hasContentDescription(AppStart.string(R.string.profil_add_vehicle), substring = true)).performClick()
        AppStart.vehicleEditor(compose)
        compose.onNodeWithText(AppStart.string(R.string.vehicle_make)).performTextInput("Лада")
        compose.onNodeWithText(AppStart.string(R.string.vehicle_model)).performTextInput("Веста")
        compose.onNodeWithTag("vehicle-save").performScrollTo().performClick()
        AppStart.waitFor(compose) { model.navigation.value.profileVehicleId != null }
        // The id of the vehicle the app saved, which the other client must find in its sync feed.
        val mine = model.navigation.value.profileVehicleId!!
        // Another device of the same account signs in by the same email and reads the feed.
        val tablet = InUCarApi()
        val token = AppStart.offMain(compose) {
            tablet.startEmail(email, "ru")
            // The second sign-in reads the code sent for this address with the one-argument form
            // of emailCode.
            tablet.verifyEmail(email, AppStart.emailCode(email)!!).accessToken
        }
        // Reads the sync feed from cursor "0", every 200 ms, until it lists the app's vehicle. The
        // app has uploaded the record once this loop ends.
        AppStart.offMain(compose) { while (tablet.syncPage(token, "0").items.none { it.id == mine }) delay(200) }
        val theirs = UUID.randomUUID().toString()
        // A record with a new random id and the current time, written from the other client.
        AppStart.offMain(compose) { tablet.putRecord(token, SyncRecord("vehicle", theirs, Instant.now().toString(), payload = JsonObject(mapOf("brand" to JsonPrimitive("Нива"))))) }
        // Coming back to the Profile tab wakes the account sync.
        compose.onNodeWithTag("personal-tab-Garage").performClick()
        compose.onNodeWithTag("personal-tab-Profile").performClick()
        // Passes once the app's garage lists the other client's vehicle.
        AppStart.waitFor(compose, 30) {
            ((model.screen.value as Screen.Account).garage as? GarageContent.Ready)?.vehicles?.any { it.id == theirs } == true
        }
    }
}
