/*
 * Drives sign-in, session restore and logout through the real MainActivity and its view model,
 * against the StandIn backend. Each test starts from a fresh install, with the backend and
 * WorkManager up and no stored session. It then acts on Compose nodes and waits in real time for
 * the view model's screen state to change. Codes are read from the backend's log, as a person
 * would read the email.
 */
package ru.rennono.inucar.start

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.android.controller.ActivityController
import ru.rennono.inucar.MainActivity
import ru.rennono.inucar.R
import ru.rennono.inucar.data.SessionStore
import ru.rennono.inucar.ui.AuthStep
import ru.rennono.inucar.ui.GarageContent
import ru.rennono.inucar.ui.Screen

/** Sign-in, session restore and logout, from MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
class AccountJobsTest {
    /**
     * The rule is empty because AppStart.launch creates the activity, not the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: ActivityController<MainActivity>

    /**
     * The order matters. The backend and WorkManager must be up before the session singletons and
     * store are reset, and launch comes last so the view model starts with no session.
     */
    @Before fun start() {
        AppStart.bringUp()
        AppStart.freshInstall()
        app = AppStart.launch()
    }

    @After fun close() = AppStart.close(app)

    /**
     * Returns only once the sheet has moved to the code step and is no longer busy. Typing a code
     * any earlier could meet the email step or a request still in flight.
     */
    private fun openEmailSheet(email: String) {
        compose.onNodeWithTag("personal-tab-Profile").performClick()
        compose.onNodeWithText(AppStart.string(R.string.profil_email_sign_in)).performClick()
        compose.onNodeWithText(AppStart.string(R.string.profil_email_label)).performTextInput(email)
        compose.onNodeWithText(AppStart.string(R.string.profil_email_request)).performClick()
        val model = AppStart.model(app)
        AppStart.waitFor(compose) { (model.screen.value as? Screen.Guest)?.signIn?.let { it.step is AuthStep.Code && !it.busy } == true }
    }

    @Test
    fun emailCodeFromTheStandInSignsIn() {
        val email = AppStart.newEmail()
        openEmailSheet(email)
        // The !! fails here if the backend logged no code for this email.
        compose.onNodeWithText(AppStart.string(R.string.profil_code_label)).performTextInput(AppStart.emailCode(email)!!)
        compose.onNodeWithText(AppStart.string(R.string.profil_email_verify)).performClick()
        val model = AppStart.model(app)
        AppStart.waitFor(compose) { model.screen.value is Screen.Account }
        assertEquals(email, (model.screen.value as Screen.Account).email)
    }

    @Test
    fun wrongCodeIsRefusedWithTheAttemptsLeft() {
        val email = AppStart.newEmail()
        openEmailSheet(email)
        // Picks a code that differs from the real one, so the attempt is always wrong.
        val wrong = if (AppStart.emailCode(email) == "000000") "111111" else "000000"
        compose.onNodeWithText(AppStart.string(R.string.profil_code_label)).performTextInput(wrong)
        compose.onNodeWithText(AppStart.string(R.string.profil_email_verify)).performClick()
        AppStart.waitFor(compose) {
            // The message is expected with 4 attempts left after this single wrong try.
            compose.onAllNodesWithText(AppStart.string(R.string.profil_auth_attempts_left, 4)).fetchSemanticsNodes().isNotEmpty()
        }
        val screen = AppStart.model(app).screen.value as Screen.Guest
        assertTrue(screen.signIn?.step is AuthStep.Code)
    }

    @Test
    fun sessionIsRestoredAfterARestart() {
        // The session comes from signing in. Closing the activity and calling newProcess drops the
        // singletons but keeps the stored session, so the next launch has to restore it.
        val account = AppStart.signIn(compose, AppStart.model(app))
        AppStart.close(app)
        AppStart.newProcess()
        app = AppStart.launch()
        val model = AppStart.model(app)
        // Restored from the store first, then confirmed by the server (the wallet call of the sync).
        AppStart.waitFor(compose) { (model.screen.value as? Screen.Account)?.offlineLocal == false }
        assertEquals(account.handle.accountId, (model.screen.value as Screen.Account).handle.accountId)
    }

    @Test
    fun logoutFromSettingsSignsOut() {
        val model = AppStart.model(app)
        AppStart.signIn(compose, model)
        // The Profile tab returns to its home page once the account's records attach: wait for them.
        AppStart.waitFor(compose) { (model.screen.value as? Screen.Account)?.let { !it.offlineLocal && it.garage is GarageContent.Ready } == true }
        compose.onNodeWithTag("personal-tab-Profile").performClick()
        AppStart.onScreen(compose, compose.onNodeWithText(AppStart.string(R.string.profil_settings))).performClick()
        AppStart.onScreen(compose, compose.onNodeWithText(AppStart.string(R.string.logout))).performClick()
        // This is the confirm button: text Logout, clickable and inside a dialog. That tells it
        // apart from the Settings entry that carries the same text.
        AppStart.onScreen(compose, compose.onNode(hasText(AppStart.string(R.string.logout)) and hasClickAction() and hasAnyAncestor(isDialog()))).performClick()
        AppStart.waitFor(compose) { model.screen.value is Screen.Guest }
        // SessionStore.read runs on another thread. waitFor keeps the main looper turning
        // meanwhile, in case the read needs it to finish.
        val stored = CompletableFuture.supplyAsync { runBlocking { SessionStore(ApplicationProvider.getApplicationContext<Context>()).read() } }
        AppStart.waitFor(compose) { stored.isDone }
        // A null read means logout removed the stored session, not just the screen state.
        assertNull(stored.get())
    }
}
