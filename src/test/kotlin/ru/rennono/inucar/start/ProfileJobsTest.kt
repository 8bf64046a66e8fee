/*
 * Runs MainActivity signed in with a new email address for each test, then waits on the Profile
 * tab until the account screen is online and its garage is Ready. Tests act through Compose nodes,
 * then read the outcome from the model's records (using AppStart.offMain), from intents queued in
 * the Robolectric activity shadow, or from files in the cache directory. Wallet-driven features
 * are prepared by writing into WalletRoutes maps keyed by the account id, then cycling the
 * activity's lifecycle so the app fetches the wallet again. Dialogs with text fields are driven
 * with the Compose main clock advanced by hand.
 */
package ru.rennono.inucar.start

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController
import ru.rennono.inucar.MainActivity
import ru.rennono.inucar.R
import ru.rennono.inucar.data.toVehicle
import ru.rennono.inucar.feature.account.DeletionStep
import ru.rennono.inucar.stubs.WalletRoutes
import ru.rennono.inucar.feature.tryon.tryOnLabUnlocked
import ru.rennono.inucar.ui.GarageContent
import ru.rennono.inucar.ui.GarageFileProvider
import ru.rennono.inucar.ui.InUCarViewModel
import ru.rennono.inucar.ui.Screen
import ru.rennono.inucar.ui.profile.normalizeProfilePlate
import ru.rennono.inucar.ui.shell.AppTab

/** The Profile tab's jobs for a signed-in account, from MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
class ProfileJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: ActivityController<MainActivity>
    /**
     * Taken once after launch. Every test reads the navigation, screen, records and deletion state
     * from this same instance.
     */
    private lateinit var model: InUCarViewModel
    /**
     * A fresh address from AppStart.newEmail. accountIsDeletedWithTheEmailCode reuses it to fetch
     * the code sent to it.
     */
    private lateinit var email: String

    @Before fun start() {
        AppStart.bringUp()
        AppStart.freshInstall()
        app = AppStart.launch()
        model = AppStart.model(app)
        email = AppStart.newEmail()
        AppStart.signIn(compose, model, email)
        compose.onNodeWithTag("personal-tab-Profile").performClick()
        // The safe cast and the == true comparison let the wait go on while the screen is still
        // not an Account. No test body starts before the garage is Ready and the account is
        // online.
        AppStart.waitFor(compose) { (model.screen.value as? Screen.Account)?.let { !it.offlineLocal && it.garage is GarageContent.Ready } == true }
    }

    @After fun close() = AppStart.close(app)

    /**
     * After the sign-in in start, the records must exist. The !! fails the test at once otherwise.
     */
    private fun records() = model.records.value!!

    @Test
    fun addedVehicleIsSavedAndOpened() {
        // The match is on a substring, so the button's description may carry more text than the
        // resource string.
        compose.onNode(hasContentDescription(AppStart.string(R.string.profil_add_vehicle), substring = true)).performClick()
        AppStart.vehicleEditor(compose)
        compose.onNodeWithText(AppStart.string(R.string.vehicle_make)).performTextInput("Лада")
        compose.onNodeWithText(AppStart.string(R.string.vehicle_model)).performTextInput("Веста")
        compose.onNodeWithText("VIN").performTextInput("XTA21790000000001")
        AppStart.onScreen(compose, compose.onNodeWithTag("vehicle-save")).performClick()
        // Saving sets profileVehicleId, which opens the saved vehicle on the Profile tab. The id
        // is what the record lookup below uses.
        AppStart.waitFor(compose) { model.navigation.value.profileVehicleId != null }
        // Reads the stored record by its id and decodes it with toVehicle. Either !! fails if the
        // record is missing or does not decode.
        val saved = AppStart.offMain(compose) { records().get("vehicle", model.navigation.value.profileVehicleId!!) }!!.toVehicle()!!
        assertEquals("Лада" to "Веста", saved.info.brand to saved.info.modelName)
    }

    @Test
    fun aMakeAloneCantBeSavedAndThePlateIsStoredNormalized() {
        compose.onNode(hasContentDescription(AppStart.string(R.string.profil_add_vehicle), substring = true)).performClick()
        AppStart.vehicleEditor(compose)
        compose.onNodeWithText(AppStart.string(R.string.vehicle_make)).performTextInput("Лада")
        // With only a make entered, the save button must be disabled.
        compose.onNodeWithTag("vehicle-save").performScrollTo().assertIsNotEnabled()
        // The plate is typed in lower case with spaces, to exercise normalization.
        compose.onNodeWithText(AppStart.string(R.string.vehicle_plate)).performScrollTo().performTextInput("а 123 вс 77")
        compose.onNodeWithTag("vehicle-save").performScrollTo().assertIsEnabled().performClick()
        AppStart.waitFor(compose) { model.navigation.value.profileVehicleId != null }
        val saved = AppStart.offMain(compose) { records().get("vehicle", model.navigation.value.profileVehicleId!!) }!!.toVehicle()!!
        // "а 123 вс 77" is stored as "А123ВС77": upper-cased with its spaces removed.
        assertEquals("А123ВС77", saved.info.plate)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun photoFromThePickerIsSavedWithTheVehicle() {
        val photo = File(app.get().cacheDir, "picked.jpg")
        // Native graphics mode makes the bitmap and its JPEG encoding real, so the app receives a
        // decodable 320 by 240 image file.
        photo.outputStream().use { Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        compose.onNode(hasContentDescription(AppStart.string(R.string.profil_add_vehicle), substring = true)).performClick()
        AppStart.vehicleEditor(compose)
        compose.onNodeWithText(AppStart.string(R.string.garage_photo_choose)).performScrollTo().performClick()
        // The photo picker is the next activity started for a result. Its intent is needed to
        // route the answer back.
        val picker = shadowOf(app.get()).nextStartedActivityForResult!!.intent
        // Answers the picker with RESULT_OK and the file's URI, as a picker returning the chosen
        // photo would.
        shadowOf(app.get()).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // The "replace photo" button appears only once the editor holds a photo, so the save waits
        // for it.
        AppStart.waitFor(compose) { compose.onAllNodesWithText(AppStart.string(R.string.garage_photo_replace)).fetchSemanticsNodes().isNotEmpty() }
        AppStart.onScreen(compose, compose.onNodeWithTag("vehicle-save")).performClick()
        AppStart.waitFor(compose) { model.navigation.value.profileVehicleId != null }
        val saved = AppStart.offMain(compose) { records().get("vehicle", model.navigation.value.profileVehicleId!!) }!!.toVehicle()!!
        // The photo is kept as a blob keyed by the SHA-256 recorded in the vehicle's info. The !!
        // fails if no hash was stored.
        assertTrue(AppStart.offMain(compose) { records().blobs.contains(saved.info.photoSha256!!) })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun photoFromTheCameraIsSavedWithTheVehicle() {
        // The manifest's provider of the camera's photo files, as the phone creates it (Robolectric doesn't).
        val declared = app.get().packageManager.resolveContentProvider("ru.rennono.inucar.garage.photos", PackageManager.GET_META_DATA)!!
        // Creates the provider from its manifest entry. openOutputStream on the camera's URI can
        // then reach GarageFileProvider under that authority.
        Robolectric.buildContentProvider(GarageFileProvider::class.java).create(declared)
        // CAMERA is granted before the tap. The test then expects the next started intent to be
        // the image capture.
        shadowOf(app.get().application).grantPermissions(Manifest.permission.CAMERA)
        compose.onNode(hasContentDescription(AppStart.string(R.string.profil_add_vehicle), substring = true)).performClick()
        AppStart.vehicleEditor(compose)
        compose.onNodeWithText(AppStart.string(R.string.vehicle_camera)).performScrollTo().performClick()
        val camera = shadowOf(app.get()).nextStartedActivityForResult!!.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The camera app writes its shot through the URI it was given, then answers OK.
        @Suppress("DEPRECATION")
        val target = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        app.get().contentResolver.openOutputStream(target)!!.use {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The result carries no data. The shot is already in the EXTRA_OUTPUT file the app chose.
        shadowOf(app.get()).receiveResult(camera, Activity.RESULT_OK, Intent())
        AppStart.waitFor(compose) { compose.onAllNodesWithText(AppStart.string(R.string.garage_photo_replace)).fetchSemanticsNodes().isNotEmpty() }
        AppStart.onScreen(compose, compose.onNodeWithTag("vehicle-save")).performClick()
        AppStart.waitFor(compose) { model.navigation.value.profileVehicleId != null }
        val saved = AppStart.offMain(compose) { records().get("vehicle", model.navigation.value.profileVehicleId!!) }!!.toVehicle()!!
        assertTrue(AppStart.offMain(compose) { records().blobs.contains(saved.info.photoSha256!!) })
    }

    @Test
    fun ownVehicleIsEditedFromItsPage() {
        // The vehicle is written straight into the records with a new id, bypassing the editor,
        // and the garage picks it up from there.
        val id = records().newId()
        AppStart.offMain(compose) { records().upsert("vehicle", id, JsonObject(mapOf("brand" to JsonPrimitive("Лада"), "modelName" to JsonPrimitive("Гранта")))) }
        AppStart.waitFor(compose) { (account().garage as? GarageContent.Ready)?.vehicles?.isNotEmpty() == true }
        // The vehicle card is found by a description that contains its brand.
        compose.onNode(hasContentDescription("Лада", substring = true)).performScrollTo().performClick()
        AppStart.onScreen(compose, compose.onNodeWithText(AppStart.string(R.string.garage_edit_vehicle))).performClick()
        AppStart.vehicleEditor(compose)
        compose.onNodeWithText(AppStart.string(R.string.vehicle_model)).performTextReplacement("Веста")
        AppStart.onScreen(compose, compose.onNodeWithTag("vehicle-save")).performClick()
        // single() also checks that editing did not add a second vehicle.
        AppStart.waitFor(compose) { (account().garage as? GarageContent.Ready)?.vehicles?.single()?.info?.modelName == "Веста" }
        // After saving, the same vehicle stays open.
        assertEquals(id, model.navigation.value.profileVehicleId)
    }

    @Test
    fun ownVehicleCardOpensItInTheGarage() {
        val id = records().newId()
        // Inserts a vehicle whose record holds only a brand, so its card can be found by that
        // text.
        AppStart.offMain(compose) { records().upsert("vehicle", id, JsonObject(mapOf("brand" to JsonPrimitive("Лада")))) }
        AppStart.waitFor(compose) { ((model.screen.value as Screen.Account).garage as? GarageContent.Ready)?.vehicles?.isNotEmpty() == true }
        compose.onNode(hasContentDescription("Лада", substring = true)).performScrollTo().performClick()
        AppStart.waitFor(compose) { model.navigation.value.profileVehicleId == id }
        // Back closes the vehicle and stays on the Profile tab.
        app.get().onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        // Both values are compared as one pair. The vehicle is closed and the tab is unchanged.
        assertEquals(null to AppTab.Profile, model.navigation.value.profileVehicleId to model.navigation.value.selectedTab)
    }

    @Test
    fun checkResultNotificationsAreSwitched() {
        compose.onNode(hasText(AppStart.string(R.string.profil_notifications)) and hasClickAction()).performScrollTo().performClick()
        val toggle = hasText(AppStart.string(R.string.garage_check_notification_channel)) and isToggleable()
        // Waits until the switch is enabled before reading it, so the state recorded in before is
        // the loaded one.
        AppStart.waitFor(compose) { compose.onAllNodes(toggle and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // The toggle state before the tap is kept, so the test passes whichever way the setting
        // starts.
        val before = compose.onNode(toggle).fetchSemanticsNode().config[SemanticsProperties.ToggleableState]
        compose.onNode(toggle).performScrollTo().performClick()
        // The switch follows the stored setting once it is saved.
        AppStart.waitFor(compose) { compose.onNode(toggle).fetchSemanticsNode().config[SemanticsProperties.ToggleableState] != before }
    }

    @Test
    fun supportLinkOpensTelegram() {
        compose.onNodeWithText(AppStart.string(R.string.profil_support)).performScrollTo().performClick()
        // Passes once the next started intent's data is this support URL.
        AppStart.waitFor(compose) { shadowOf(app.get()).nextStartedActivity?.dataString == "https://t.me/example_support" }
    }

    @Test
    fun labEntryOfADebugBuildAsksForThePassword() {
        val info = app.get().applicationInfo
        // Marks the live ApplicationInfo as debuggable, so the app takes its debug-build path. The
        // finally clears the flag even when an assertion fails.
        info.flags = info.flags or ApplicationInfo.FLAG_DEBUGGABLE
        try { openTheLab() } finally { info.flags = info.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv() }
    }

    private fun openTheLab() {
        // A wrong password: the dialog must stay open and the lab must stay locked.
        typeInSettingsDialog(R.string.volna3_lab_developer, "not-the-key", R.string.volna3_lab_open)
        // The developer dialog's title is still among the texts that AppStart.dialogTexts reads.
        assertTrue(AppStart.string(R.string.volna3_lab_developer_title) in AppStart.dialogTexts())
        assertFalse(app.get().tryOnLabUnlocked())
    }

    /**
     * From the settings, [entry] opens a dialog whose field takes [text], then [button] is tapped. A text
     * field in a dialog never lets Compose go idle: the clock is advanced by hand and the dialog read
     * through its semantics.
     */
    private fun typeInSettingsDialog(entry: Int, text: String, button: Int) {
        AppStart.onScreen(compose, compose.onNodeWithText(AppStart.string(R.string.profil_settings))).performClick()
        val open = AppStart.onScreen(compose, compose.onNodeWithText(AppStart.string(entry)))
        // Switched off before the tap that opens the dialog, and left off when this helper
        // returns. plateAloneIsEditedFromTheSettings turns it back on itself.
        compose.mainClock.autoAdvance = false
        open.performClick()
        AppStart.typeInDialog(compose, text)
        AppStart.tapInDialog(compose, AppStart.string(button))
    }

    @Test
    fun accountIsDeletedWithTheEmailCode() {
        AppStart.onScreen(compose, compose.onNodeWithText(AppStart.string(R.string.profil_settings))).performClick()
        AppStart.onScreen(compose, compose.onNodeWithTag("profile-delete-account")).performClick()
        // The code field shows once the app has the server's answer, not when the stand-in logs the code.
        AppStart.waitFor(compose) { compose.onAllNodesWithTag("profile-delete-code").fetchSemanticsNodes().isNotEmpty() }
        // Reads the code that was sent to this account's address for the account_deletion purpose.
        // The !! fails if no code was sent.
        compose.onNodeWithTag("profile-delete-code").performTextInput(AppStart.emailCode(email, "account_deletion")!!)
        compose.onNodeWithText(AppStart.string(R.string.profil_delete_confirm)).performClick()
        // Accepted with a null error means the code was taken.
        AppStart.waitFor(compose) { model.deletion.value?.step == DeletionStep.Accepted }
        assertEquals(null, model.deletion.value?.error)
        compose.onNodeWithText(AppStart.string(R.string.close)).performClick()
        // Closing the result signs the account out to Guest and clears the deletion state.
        AppStart.waitFor(compose) { model.screen.value is Screen.Guest && model.deletion.value == null }
    }

    /** The next wallet call brings what the stand-in now holds; coming back to the app wakes it. */
    private fun refreshWallet() {
        // A full trip to the background and back: stop, then restart, then resume, as when the
        // person returns to the app.
        app.pause().stop().restart().resume()
    }

    private fun account() = model.screen.value as Screen.Account

    @Test
    fun studioWorkspaceAndRegularModeSwitch() {
        // The account has a studio (test code sets it at the stand-in, as a paid studio would be).
        WalletRoutes.studios[account().handle.accountId] = JsonObject(mapOf("tier" to JsonPrimitive("standard")))
        refreshWallet()
        // The studio shows in the account once the wallet has been fetched again after the
        // lifecycle cycle.
        AppStart.waitFor(compose, 30) { account().studio != null }
        // The workspace replaces the tabs; Back leaves it for the regular app.
        compose.onNodeWithTag("personal-tab-Profile").assertDoesNotExist()
        app.get().onBackPressedDispatcher.onBackPressed()
        // Back from the workspace turns regular mode on, and the studio itself stays.
        AppStart.waitFor(compose) { account().studioRegularMode }
        // The studio-mode row switches back to the workspace, which hides the tab bar again.
        compose.onNodeWithText(AppStart.string(R.string.profil_studio_mode)).performScrollTo().performClick()
        AppStart.waitFor(compose) { !account().studioRegularMode }
        compose.onNodeWithTag("personal-tab-Profile").assertDoesNotExist()
    }

    @Test
    fun studioArchiveIsCopiedToAFile() {
        // A deadline 20 days ahead, stored as the ISO-8601 text that Instant.toString gives.
        val deadline = Instant.now().plus(Duration.ofDays(20))
        WalletRoutes.archives[account().handle.accountId] = deadline.toString()
        refreshWallet()
        AppStart.waitFor(compose, 30) { account().studioArchive != null }
        compose.onNodeWithText(AppStart.string(R.string.swb_archive_copy)).performScrollTo().performClick()
        var picker: Intent? = null
        // peek leaves the intent queued while polling; the loop captures it into picker.
        AppStart.waitFor(compose) { shadowOf(app.get()).peekNextStartedActivityForResult()?.intent?.also { picker = it } != null }
        // The copy asks the system to create a document, so the file is chosen by the person.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker!!.action)
        val target = File(app.get().cacheDir, "archive-copy.json")
        // Answering with a cache file's URI makes the app write the archive there.
        shadowOf(app.get()).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        // Passes once any bytes have been written to the file.
        AppStart.waitFor(compose) { target.length() > 0 }
    }

    @Test
    fun plateAloneIsEditedFromTheSettings() {
        // A vehicle with only a brand and no plate, so the settings offer to add one.
        AppStart.offMain(compose) { records().upsert("vehicle", records().newId(), JsonObject(mapOf("brand" to JsonPrimitive("Лада")))) }
        AppStart.waitFor(compose) { (account().garage as? GarageContent.Ready)?.vehicles?.isNotEmpty() == true }
        typeInSettingsDialog(R.string.profil_plate_add, "а123вс77", R.string.save)
        // With the clock on manual, the test pumps frames until no dialog text remains. Only then
        // is autoAdvance turned back on.
        AppStart.pumpUntil(compose) { AppStart.dialogTexts().isEmpty() }
        compose.mainClock.autoAdvance = true
        AppStart.waitFor(compose) {
            (account().garage as? GarageContent.Ready)?.vehicles?.single()?.info?.plate == normalizeProfilePlate("а123вс77")
        }
    }

    @Test
    fun inviteFriendSharesTheWalletsLink() {
        // The invite link comes from the wallet, so the wallet must load before the tap.
        AppStart.waitFor(compose) { account().wallet != null }
        compose.onNodeWithText(AppStart.string(R.string.profil_invite_friend)).performScrollTo().performClick()
        val chooser = shadowOf(app.get()).nextStartedActivity!!
        @Suppress("DEPRECATION")
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The shared text is passed as the failure message, so a wrong link shows up in the
        // report.
        assertTrue(shared, shared.startsWith("https://app.example/"))
    }

    @Test
    fun walletShowsTheDailyAllowance() {
        AppStart.waitFor(compose) { (model.screen.value as Screen.Account).wallet != null }
        // performScrollTo fails when no node has this text. The daily-quota string formatted with
        // "5" and "5" must therefore be on screen.
        compose.onNodeWithText(AppStart.string(R.string.profil_daily_quota, "5", "5")).performScrollTo()
    }
}
