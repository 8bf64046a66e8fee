/*
 * Drives MainActivity as a fresh install that has not signed in. Each test starts on the Guest
 * screen with the Profile tab tapped, acts through Compose nodes found by text or tag, and checks
 * the view model, AppCompatDelegate's locales or the intents the activity started. Telegram
 * sign-in and Telegram deletion follow the same path: the app starts a t.me link, the test fetches
 * that link over HTTP on another thread, then waits until both the fetch and the model's change
 * are done. Incoming links reach the running activity through ActivityController.newIntent.
 */
package ru.rennono.inucar.start

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.os.LocaleListCompat
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.CompletableFuture
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.rennono.inucar.MainActivity
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.AppContentPolicy
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.feature.account.DeletionStep
import ru.rennono.inucar.ui.GarageContent
import ru.rennono.inucar.ui.Screen
import ru.rennono.inucar.ui.profile.SignInProvider
import ru.rennono.inucar.ui.shell.AppTab

/** The Profile tab's jobs before sign-in, and incoming links, from MainActivity. */
@RunWith(AndroidJUnit4::class)
class GuestJobsTest {
    /**
     * An empty rule launches nothing; it finds the Compose content of the activity that
     * AppStart.launch creates in start.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: ActivityController<MainActivity>
    /**
     * Read when the test instance is built, before start runs, so close can put back the app-wide
     * locales that languageIsChosenFromTheProfile changes.
     */
    private val locales = AppCompatDelegate.getApplicationLocales()

    /**
     * The fresh install comes before launch. The Profile tab is tapped only once the model reports
     * Screen.Guest, so every test begins on a guest's Profile tab.
     */
    @Before fun start() {
        AppStart.bringUp()
        AppStart.freshInstall()
        app = AppStart.launch()
        AppStart.waitFor(compose) { AppStart.model(app).screen.value is Screen.Guest }
        compose.onNodeWithTag("personal-tab-Profile").performClick()
    }

    /**
     * The activity is closed first, and the saved locales are restored afterwards, whether or not
     * the test changed them.
     */
    @After fun close() {
        AppStart.close(app)
        AppCompatDelegate.setApplicationLocales(locales)
    }

    /**
     * Taps the node whose text is the string resource id. Requiring hasClickAction keeps a plain
     * label with the same text from matching.
     */
    private fun clickText(id: Int) =
        AppStart.onScreen(compose, compose.onNode(hasText(AppStart.string(id)) and hasClickAction())).performClick()

    /**
     * nextStartedActivity removes the intent it returns from the shadow's queue. Each call
     * therefore yields the next started intent, or null when none is queued.
     */
    private fun started(): Intent? = shadowOf(app.get()).nextStartedActivity

    @Test
    fun continuingWithoutSignInOpensTheDeviceGarage() {
        // With no account, the app opens the Garage tab. The device's records exist but carry no
        // accountId; the !! fails the test if the records are null.
        clickText(R.string.profil_continue_local)
        val model = AppStart.model(app)
        assertEquals(AppTab.Garage, model.navigation.value.selectedTab)
        assertNull(model.records.value!!.accountId)
    }

    /** The person opens the t.me link the app handed to the system; the stand-in's bot confirms it. */
    private fun openTelegramLink(): CompletableFuture<Int> {
        // The link is started after the tap has been handled, so started() is polled, and the
        // first intent found is kept in link.
        var link: Intent? = null
        AppStart.waitFor(compose) { started()?.also { link = it } != null }
        // The intent's data must be an HTTP link on host t.me. Its full dataString is what gets
        // fetched.
        assertEquals("t.me", link!!.data!!.host)
        // The blocking OkHttp call runs on CompletableFuture's pool, so the test thread can keep
        // waiting on Compose. use closes the response and yields only its status code.
        return CompletableFuture.supplyAsync {
            OkHttpClient().newCall(Request.Builder().url(link!!.dataString!!).build()).execute().use { it.code }
        }
    }

    private fun signInByTelegram(): Screen.Account {
        // Telegram is installed (something answers tg:// links); the Profile tab checks on resume.
        shadowOf(app.get().packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.telegram.messenger"; name = "Main" } },
        )
        app.pause().resume()
        // The Telegram sign-in button is looked up only after the pause and resume, once the
        // Profile tab has rechecked for an installed app.
        clickText(R.string.sign_in_telegram)
        val opened = openTelegramLink()
        val model = AppStart.model(app)
        // The wait requires opened.isDone, so the opened.get() below returns at once instead of
        // blocking.
        AppStart.waitFor(compose, 30) { opened.isDone && model.screen.value is Screen.Account }
        // 200 means the HTTP server answered the t.me link successfully, which the sign-in depends
        // on.
        assertEquals(200, opened.get())
        return model.screen.value as Screen.Account
    }

    @Test
    fun telegramSignInCompletesOnceTheBotLinkIsOpened() {
        assertEquals(SignInProvider.Telegram, signInByTelegram().identity.provider)
    }

    @Test
    fun telegramAccountIsDeletedThroughTheBotLink() {
        signInByTelegram()
        val model = AppStart.model(app)
        // As the Profile tab settles on the account (its records and garage attached).
        AppStart.waitFor(compose) { (model.screen.value as Screen.Account).let { !it.offlineLocal && it.garage is GarageContent.Ready } }
        clickText(R.string.profil_settings)
        AppStart.onScreen(compose, compose.onNodeWithTag("profile-delete-account")).performClick()
        val opened = openTelegramLink()
        // Deletion uses the same bot link as sign-in. It counts as done when the model's deletion
        // step reaches Accepted and the fetch has finished.
        AppStart.waitFor(compose, 30) { opened.isDone && model.deletion.value?.step == DeletionStep.Accepted }
        assertNull(model.deletion.value?.error)
    }

    @Test
    fun privacyLinkOpensInTheBrowser() {
        clickText(R.string.profil_privacy)
        // started() consumes each intent it returns, so any other intent started before the
        // privacy link is skipped until the browser link with this exact URL appears.
        AppStart.waitFor(compose) { started()?.dataString == "https://app.example/privacy/" }
    }

    @Test
    fun languageIsChosenFromTheProfile() {
        // Picks a language other than the current one so the change is observable. For example, a
        // Turkish app is switched to English, and any other language to Turkish.
        val target = if (AppLanguage.current() == AppLanguage.Turkish) AppLanguage.English else AppLanguage.Turkish
        clickText(R.string.profil_language)
        clickText(target.title)
        // Passes once the application locales equal a list built from the target's tag.
        AppStart.waitFor(compose) { AppCompatDelegate.getApplicationLocales() == LocaleListCompat.forLanguageTags(target.tag) }
    }

    @Test
    fun russianServicesOptInIsStored() {
        // Offered while the app's language is not Russian (Robolectric's device speaks English).
        AppStart.waitFor(compose) { compose.onAllNodes(hasText(AppStart.string(R.string.profil_russian_services))).fetchSemanticsNodes().isNotEmpty() }
        // The row can sit below the fold, so it is scrolled into view before the tap.
        compose.onNodeWithText(AppStart.string(R.string.profil_russian_services)).performScrollTo().performClick()
        // The opt-in is read back from AppContentPolicy for the activity, not from the UI.
        AppStart.waitFor(compose) { AppContentPolicy.get(app.get()).russianServicesOptIn }
    }

    @Test
    fun incomingServiceLinkOpensTheServiceTab() {
        // The link is delivered to the running activity as a new intent, not by relaunching it.
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("inucar://documents/service")))
        val model = AppStart.model(app)
        AppStart.waitFor(compose) { model.navigation.value.selectedTab == AppTab.Service }
    }

    @Test
    fun incomingCheckLinkWaitsForSignInThenOpensTheGarage() {
        val model = AppStart.model(app)
        // A random UUID gives each run a check id that has not been seen before.
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("inucar://check/${java.util.UUID.randomUUID()}")))
        compose.waitForIdle()
        // A guest stays on Profile. The check link is held until someone signs in.
        assertEquals(AppTab.Profile, model.navigation.value.selectedTab)
        AppStart.signIn(compose, model)
        // After sign-in, the held link switches the tab to Garage.
        AppStart.waitFor(compose) { model.navigation.value.selectedTab == AppTab.Garage }
    }
}
