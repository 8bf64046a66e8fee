package ru.rennono.inucar.start

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.rennono.inucar.MainActivity
import ru.rennono.inucar.R
import ru.rennono.inucar.data.SessionStore
import ru.rennono.inucar.stubs.StandIn
import ru.rennono.inucar.ui.AuthStep
import ru.rennono.inucar.ui.InUCarViewModel
import ru.rennono.inucar.ui.Screen

/**
 * What a phone does before MainActivity: the stand-in backend is up, and the manifest's
 * androidx.startup provider brings up WorkManager (Robolectric doesn't create providers itself).
 */
object AppStart {
    fun bringUp() {
        StandIn.start()
        if (!WorkManager.isInitialized()) {
            Robolectric.setupContentProvider(InitializationProvider::class.java, "ru.rennono.inucar.androidx-startup")
        }
    }

    /**
     * A fresh process with no stored session: Robolectric keeps one JVM (and its singletons) for all
     * tests, so the process-wide ones are dropped as a new process would start without them.
     */
    fun freshInstall() {
        // Nor any queued work: the JVM's one WorkManager keeps earlier tests' work (a chat retry's backoff), which
        // ran here with the first test's context and made the session singletons again after newProcess dropped them.
        WorkManager.getInstance(ApplicationProvider.getApplicationContext<Context>()).cancelAllWork().result.get()
        newProcess()
        runBlocking {
            SessionStore(ApplicationProvider.getApplicationContext<Context>()).apply { clear(); clearMarker() }
        }
    }

    /**
     * The process ends; the stored session stays. The next view model starts the account wiring
     * again, as InUCarApplication does in a new process.
     */
    fun newProcess() {
        drop("ru.rennono.inucar.ui.wiring.AccountWiring", "instance")
        drop("ru.rennono.inucar.ui.wiring.WiringLifecycleKt", "started", false)
        drop("ru.rennono.inucar.feature.notifications.ReminderScheduler", "instance")
        drop("ru.rennono.inucar.feature.account.AppContentPolicy", "instance")
        // The session DataStore too, and DataStore's set of open files (so a new one may open the same file): the
        // delegate kept the first one made, and an edit whose transform was queued on an ended test's main looper held every later edit.
        val sessions = field("ru.rennono.inucar.data.SessionStoreKt", "sessionDataStore\$delegate").get(null)
        field(sessions.javaClass.name, "INSTANCE").set(sessions, null)
        (field("androidx.datastore.core.FileStorage", "activeFiles").get(null) as MutableSet<*>).clear()
        // The new one is made now, on this process's files: a worker's first call would make it on the first test's.
        SessionStore(ApplicationProvider.getApplicationContext<Context>())
    }

    private fun drop(type: String, field: String, value: Any? = null) = field(type, field).set(null, value)

    private fun field(type: String, field: String) = Class.forName(type).getDeclaredField(field).apply { isAccessible = true }

    /** Every text and content description on the activity's Compose roots, in tree order. */
    fun texts(root: View): List<String> = composeRoots(root).flatMap { texts(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun composeRoots(v: View): List<RootForTest> =
        (if (v is RootForTest) listOf(v) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) } else emptyList())

    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()) +
            (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + n.children.flatMap { texts(it) }

    fun string(id: Int, vararg args: Any): String =
        ApplicationProvider.getApplicationContext<Context>().getString(id, *args)

    /** The real MainActivity, created, started and resumed as the launcher does. */
    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    fun close(app: ActivityController<MainActivity>) {
        app.pause().stop().destroy()
    }

    /** The activity's view model (the one MainActivity itself holds). */
    fun model(app: ActivityController<MainActivity>): InUCarViewModel =
        ViewModelProvider(app.get())[InUCarViewModel::class.java]

    /** The newest code the stand-in logged for [email], as a person reads it there. */
    fun emailCode(email: String, purpose: String = "login"): String? =
        StandIn.log.takeIf { it.exists() }?.readLines()
            ?.lastOrNull { "email code for $email ($purpose):" in it }?.takeLast(6)

    fun newEmail(): String = "driver-${java.util.UUID.randomUUID().toString().take(8)}@mail.example"

    /**
     * Waits in real time for [done]: the app's work runs on real threads (OkHttp, DataStore), which
     * Compose's waitUntil (Robolectric's clock) doesn't give time to.
     */
    fun waitFor(compose: ComposeTestRule, seconds: Int = 15, done: () -> Boolean) {
        val deadline = System.nanoTime() + seconds * 1_000_000_000L
        while (true) {
            compose.waitForIdle()
            if (done()) return
            check(System.nanoTime() < deadline) { "still waiting after $seconds s" }
            Thread.sleep(50)
        }
    }

    /** [node] once it is laid out on screen with a size (scrolled to where it scrolls) and enabled, as a finger needs it. */
    fun onScreen(compose: ComposeTestRule, node: SemanticsNodeInteraction): SemanticsNodeInteraction {
        waitFor(compose) { runCatching { node.performScrollTo() }; runCatching { node.assertIsDisplayed().assertIsEnabled() }.isSuccess }
        return node
    }

    /** Waits for the vehicle editor, which opens once the stored registration number is read. */
    fun vehicleEditor(compose: ComposeTestRule) = waitFor(compose) {
        compose.onAllNodes(hasText(string(R.string.vehicle_make)) and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Runs [work] on another thread while the main looper keeps going (waiting in real time): the
     * records' lock may be held by a view-model coroutine that needs the main thread to finish.
     */
    fun <T> offMain(compose: ComposeTestRule, seconds: Int = 35, work: suspend () -> T): T {
        val result = CompletableFuture.supplyAsync { runBlocking { withTimeout(30_000) { work() } } }
        waitFor(compose, seconds) { result.isDone }
        return result.get()
    }

    /** Signs in by email code through the view model, as the sign-in sheet does. */
    fun signIn(compose: ComposeTestRule, model: InUCarViewModel, email: String = newEmail()): Screen.Account {
        waitFor(compose, 30) { model.screen.value is Screen.Guest }
        compose.runOnIdle { model.openEmailSignIn(); model.sendCode(email) }
        waitFor(compose) { (model.screen.value as? Screen.Guest)?.signIn?.let { it.step is AuthStep.Code && !it.busy } == true }
        compose.runOnIdle { model.updateCode(emailCode(email)!!); model.verifyCode() }
        // The app never resends a failed POST (e.g. on a connection the server has just closed): as a
        // person would, the code is sent again when the sheet shows an error.
        try {
            waitFor(compose, 30) {
                val shown = (model.screen.value as? Screen.Guest)?.signIn
                if (shown != null && !shown.busy && shown.error != null) compose.runOnIdle { model.verifyCode() }
                model.screen.value is Screen.Account
            }
        } catch (e: IllegalStateException) {
            throw IllegalStateException("no account after the code: ${model.screen.value}", e)
        }
        // The tabs are built again once the account's records attach (InUCarContent's navigation key).
        waitFor(compose) { model.wiringScope().records != null }
        return model.screen.value as Screen.Account
    }

    /** The phone's network has internet access: [validated] (online), or not, as behind a captive portal. */
    fun network(validated: Boolean = true) {
        val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /**
     * Dialog windows are acted on through their semantics: a Compose text field in a dialog never
     * lets the compose rule go idle under Robolectric, so its finders can't be used while one is open.
     * [pump] moves Compose's clock and the main looper by hand instead.
     */
    fun pump(compose: ComposeTestRule, times: Int = 3) = repeat(times) {
        compose.mainClock.advanceTimeBy(200)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    /** Waits in real time for [done] while a dialog is open, the clocks moved by hand ([pump]). */
    fun pumpUntil(compose: ComposeTestRule, seconds: Int = 30, done: () -> Boolean) {
        val deadline = System.nanoTime() + seconds * 1_000_000_000L
        while (!done()) {
            check(System.nanoTime() < deadline) { "still waiting after $seconds s: " + dialogTexts() }
            Thread.sleep(20)
            pump(compose, 1)
        }
    }

    /** Types [text] into the shown dialogs' field labelled [label] (without one, their first field). */
    fun typeInDialog(compose: ComposeTestRule, text: String, label: String? = null) {
        dialogNode(compose) { n -> SemanticsActions.SetText in n.config &&
            (label == null || n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true) }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        pump(compose)
    }

    fun dialogTexts(): List<String> = ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { texts(it.window!!.decorView) }

    /** The first node of the shown dialogs that [match]es, waited for up to [seconds] in real time. */
    fun dialogNode(compose: ComposeTestRule, seconds: Int = 30, match: (SemanticsNode) -> Boolean): SemanticsNode {
        fun find(n: SemanticsNode): SemanticsNode? = n.takeIf(match) ?: n.children.firstNotNullOfOrNull { find(it) }
        var node: SemanticsNode? = null
        pump(compose, 1)
        pumpUntil(compose, seconds) {
            node = ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { composeRoots(it.window!!.decorView) }
                .firstNotNullOfOrNull { find(it.semanticsOwner.rootSemanticsNode) }
            node != null
        }
        return node!!
    }

    /** Taps the clickable node of the shown dialogs whose text is [text] (or holds it, unless [exact]). */
    fun tapInDialog(compose: ComposeTestRule, text: String, exact: Boolean = true) {
        dialogNode(compose) { n ->
            SemanticsActions.OnClick in n.config &&
                n.config.getOrNull(SemanticsProperties.Text)?.any { if (exact) it.text == text else text in it.text } == true
        }.config[SemanticsActions.OnClick].action!!.invoke()
        pump(compose)
    }
}
