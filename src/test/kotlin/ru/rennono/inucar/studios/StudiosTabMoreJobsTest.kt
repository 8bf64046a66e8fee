package ru.rennono.inucar.studios

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.lifecycle.ViewModelProvider
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import ru.rennono.inucar.MainActivity
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.studios.StudioTrialCoordinator
import ru.rennono.inucar.feature.studios.StudioTrialRetryWorker
import ru.rennono.inucar.feature.studios.StudiosViewModel
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.stubs.StandIn
import ru.rennono.inucar.stubs.StudiosRoutes
import ru.rennono.inucar.stubs.WalletRoutes
import ru.rennono.inucar.ui.InUCarViewModel
import ru.rennono.inucar.ui.Screen

/**
 * More of the Studios tab's jobs from MainActivity, signed in: nearby search, the
 * directory snapshot offline, a trial lead queued offline and resent by its worker, the invitation
 * after the membership check, and a studio account's button into its workspace.
 * "Offline" points studios-api.example at a closed port in this run's hosts file (connection refused).
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1600dp")
class StudiosTabMoreJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: ActivityController<MainActivity>
    private lateinit var model: InUCarViewModel
    private val hosts = File(System.getProperty("jdk.net.hosts.file"))
    private var onlineHosts: String? = null

    @Before fun start() {
        AppStart.bringUp()
        AppStart.freshInstall()
        dropStudioConnections()
        app = AppStart.launch()
        model = AppStart.model(app)
        AppStart.signIn(compose, model)
        openTab()
    }

    @After fun close() {
        online()
        if (::app.isInitialized) AppStart.close(app)
    }

    private fun openTab() {
        compose.onNodeWithTag("personal-tab-Studios").performClick()
        waitText("Блеск Центр")
    }

    private fun field(type: String, name: String) =
        Class.forName(type).getDeclaredField(name).apply { isAccessible = true }

    /** Pooled connections would still reach the stand-in without a host lookup (those in use are dropped once back). */
    private fun dropStudioConnections() {
        listOf("ru.rennono.inucar.feature.studiowork.settings.StudioHttp" to "Client", "ru.rennono.inucar.feature.studios.StudiosApi" to "publicClient")
            .map { (type, name) -> (field(type, name).get(null) as OkHttpClient).connectionPool }
            .forEach { pool -> AppStart.waitFor(compose) { pool.connectionCount() == pool.idleConnectionCount() }; pool.evictAll() }
    }

    private fun offline() {
        val text = hosts.readText()
        onlineHosts = text
        hosts.writeText(text.lines().joinToString("\n") { if (it.endsWith(" studios-api.example")) "127.0.0.1 studios-api.example" else it })
        dropStudioConnections()
    }

    private fun online() {
        onlineHosts?.let(hosts::writeText)
        onlineHosts = null
    }

    /** Directory searches the stand-in has answered. */
    private fun searches() = StandIn.log.readLines().count { "studios-api.example/api/ios/v1/studios/search" in it }

    private fun shown(text: String, substring: Boolean = false) = compose.onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(vararg texts: String) = waitFor { texts.all(::shown) }
    private fun waitFor(done: () -> Boolean) = try { AppStart.waitFor(compose, 30, done) } catch (e: IllegalStateException) { throw AssertionError(AppStart.texts(app.get().window.decorView).toString(), e) }
    private fun tap(text: String) = AppStart.onScreen(compose, compose.onNodeWithText(text)).performClick()
    private fun s(id: Int, vararg args: Any) = AppStart.string(id, *args)

    @Test
    fun nearbySortsByDistanceAndTheSnapshotShowsOffline() {
        // Where the tab's view model reads it: its application (Robolectric's AndroidViewModelFactory
        // keeps the first test's application in its static instance).
        val studios = ViewModelProvider(app.get())[StudiosViewModel::class.java].getApplication<Application>()
        // The app asks for it (an undeclared permission is refused without asking), the user grants it.
        val declared = app.get().packageManager.getPackageInfo(app.get().packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        assertTrue(Manifest.permission.ACCESS_COARSE_LOCATION in declared.orEmpty())
        shadowOf(app.get().application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val here = Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 59.93; longitude = 30.31; time = System.currentTimeMillis() }
        shadowOf(studios.getSystemService(LocationManager::class.java)).simulateLocation(here)
        compose.onNodeWithContentDescription(s(R.string.studios_nearby_action)).performClick()
        waitFor { compose.onAllNodes(hasContentDescription(s(R.string.studios_nearby_on))).fetchSemanticsNodes().isNotEmpty() && shown(s(R.string.studios_distance_meters, 0)) }
        // Reopened without a network, the tab shows the directory it received before.
        AppStart.close(app)
        offline()
        val searches = searches()
        app = AppStart.launch()
        model = AppStart.model(app)
        waitFor { model.screen.value is Screen.Account }
        openTab()
        waitFor { shown("Нева Плёнка") && shown(s(R.string.studios_received_at, "").trim(), substring = true) }
        assertEquals(searches, searches())
    }

    @Test
    fun aLeadSentOfflineIsQueuedAndItsWorkerResendsIt() {
        // The invitation card shows once the membership check has answered.
        waitText(s(R.string.studios_join_add))
        tap(s(R.string.studios_join_add))
        tap(s(R.string.studios_trial_request))
        listOf(R.string.studios_name_filter to "Студия Тест", R.string.studios_trial_city to "Казань",
            R.string.studios_trial_name to "Иван", R.string.studios_trial_contact to "+7 912 345-67-89")
            .forEach { (label, value) -> compose.onNodeWithContentDescription(s(label)).performScrollTo().performTextInput(value) }
        compose.onNodeWithText(s(R.string.studios_trial_consent)).performClick()
        val leads = StudiosRoutes.leads.size
        offline()
        compose.onNodeWithText(s(R.string.studios_trial_send)).performClick()
        waitText(s(R.string.studios_trial_offline))
        online()
        // Queued: the journal keeps the lead under its key, and its retry waits in WorkManager.
        val context = app.get().applicationContext
        // (The journal of the process-wide coordinator, which keeps the context it was first made with.)
        val journal = field(StudioTrialCoordinator::class.java.name, "trialFile").get(StudioTrialCoordinator.get(context)) as File
        val account = (model.screen.value as Screen.Account).handle.accountId
        val pending = Json.parseToJsonElement(journal.readText()).jsonObject.getValue("pending").jsonArray
            .map { it.jsonObject }.single { it["accountId"]?.jsonPrimitive?.content == account }
        val key = pending.getValue("key").jsonPrimitive.content
        val retryAt = pending.getValue("retryAt").jsonPrimitive.long
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("studii-trial-$key-$retryAt").get(5, TimeUnit.SECONDS)
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        // Its time comes (30 s on); the worker runs as WorkManager would and the status page follows.
        AppStart.waitFor(compose, 45) { System.currentTimeMillis() >= retryAt }
        val input = Data.Builder().putString("studii_trial_key", key).putLong("studii_trial_retry_at", retryAt).build()
        val result = AtomicReference<ListenableWorker.Result?>()
        CoroutineScope(Dispatchers.IO).launch { result.set(StudioTrialRetryWorker(context, parameters(input)).doWork()) }
        waitFor { result.get() != null && shown(s(R.string.studios_trial_sent)) }
        assertEquals(ListenableWorker.Result.success(), result.get())
        assertEquals(leads + 1, StudiosRoutes.leads.size)
    }

    private fun parameters(input: Data): WorkerParameters {
        val work = WorkManager.getInstance(app.get().applicationContext) as WorkManagerImpl
        return WorkerParameters(
            java.util.UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 1, 0,
            work.configuration.executor, Dispatchers.IO, work.workTaskExecutor, work.configuration.workerFactory,
            WorkProgressUpdater(work.workDatabase, work.workTaskExecutor),
            WorkForegroundUpdater(work.workDatabase, work.processor, work.workTaskExecutor),
        )
    }

    @Test
    fun theMembershipCheckShowsTheInvitationAndAStudioEntersItsWorkspace() {
        // Not a studio member (the stand-in's studio/member answers not_member): the invitation shows.
        waitText(s(R.string.studios_join_title))
        // A studio account (test code sets its studio at the stand-in, as a paid studio would be).
        val account = model.screen.value as Screen.Account
        WalletRoutes.studios[account.handle.accountId] = buildJsonObject { put("tier", "standard"); put("storage", "device") }
        app.pause().stop().restart().resume()
        waitFor { (model.screen.value as? Screen.Account)?.studio != null }
        // It opens in the workspace; Back leaves for the tabs, where the tab's button enters it again.
        app.get().onBackPressedDispatcher.onBackPressed()
        waitFor { (model.screen.value as Screen.Account).studioRegularMode }
        openTab()
        waitFor { !shown(s(R.string.studios_join_title)) }
        compose.onNodeWithText(s(R.string.sw_nav_your_studio)).performClick()
        waitFor { !(model.screen.value as Screen.Account).studioRegularMode && shown(s(R.string.sw_nav_orders)) }
    }
}
