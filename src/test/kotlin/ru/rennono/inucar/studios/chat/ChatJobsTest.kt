package ru.rennono.inucar.studios.chat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.time.Duration
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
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
import ru.rennono.inucar.feature.studiowork.chat.ChatKind
import ru.rennono.inucar.feature.studiowork.chat.ChatNewMessage
import ru.rennono.inucar.feature.studiowork.chat.ChatOutgoing
import ru.rennono.inucar.feature.studiowork.chat.StudioChatApi
import ru.rennono.inucar.feature.studiowork.chat.StudioChatRetryWorker
import ru.rennono.inucar.feature.studiowork.chat.StudioChatSide
import ru.rennono.inucar.feature.studiowork.chat.StudioChatStore
import ru.rennono.inucar.feature.studiowork.chat.StudioChatWorkScope
import ru.rennono.inucar.feature.studiowork.settings.StudioHttp
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.studios.standInAccount
import ru.rennono.inucar.studios.standInPost
import ru.rennono.inucar.stubs.StudioChatRoutes
import ru.rennono.inucar.stubs.WalletRoutes
import ru.rennono.inucar.ui.InUCarViewModel
import ru.rennono.inucar.ui.Screen

/**
 * The chat's jobs from MainActivity against the stand-in: a client's dialog from the
 * chat link, the studio's inbox in its workspace, and a queued message that the retry worker sends.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1600dp")
class ChatJobsTest {
    /**
     * An empty rule starts no activity of its own; it finds the Compose content of whatever
     * MainActivity AppStart.launch starts, including one relaunched inside a test.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: ActivityController<MainActivity>
    private lateinit var model: InUCarViewModel
    /**
     * Set only by the tests that sign in with an email; the retry test takes its account id for
     * the chat work scope.
     */
    private lateinit var account: Screen.Account
    /**
     * Sent as the only studio in every quote request, and the key under which
     * StudioChatRoutes.owners names the account that answers for it.
     */
    private val studio = "a1b2c3d4e5f6"
    /**
     * Base of the auth endpoints only; chat requests go to the studio API's own host.
     */
    private val api = "https://api-server.example/api/ios/v1"

    @Before fun start() {
        AppStart.bringUp()
        AppStart.freshInstall()
        // The studio API's shared client does not retry: no connection pooled by an earlier test class.
        (Class.forName("ru.rennono.inucar.feature.studiowork.settings.StudioHttp").getDeclaredField("Client")
            .apply { isAccessible = true }.get(null) as okhttp3.OkHttpClient).connectionPool.evictAll()
        app = AppStart.launch()
        model = AppStart.model(app)
    }

    /**
     * Closes whatever controller app holds at the end, so an activity relaunched inside a test is
     * the one closed.
     */
    @After fun close() = AppStart.close(app)

    private fun s(id: Int, vararg args: Any) = AppStart.string(id, *args)
    /**
     * Matches substrings of either text or content description in the unmerged tree, so a message
     * inside a longer row or preview still counts; true as soon as one node matches.
     */
    private fun shown(text: String) =
        compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true), useUnmergedTree = true)
            .fetchSemanticsNodes().isNotEmpty()
    /** Waits in real time while the main looper's clock moves on too (the chat flushes and polls on it every 7 s). */
    private fun waitFor(seconds: Int = 20, done: () -> Boolean) = try {
        // Each poll first moves the Compose clock and the idled main looper by 250 ms, then checks
        // done. On timeout the IllegalStateException becomes an AssertionError carrying the
        // pending route and the text, description and node lines of the whole tree.
        AppStart.waitFor(compose, seconds) { compose.mainClock.advanceTimeBy(250); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); done() }
    }
        catch (e: IllegalStateException) { throw AssertionError("route=" + model.pendingRoute.value + "\n" + compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE).lines().filter { "Text =" in it || "ContentDescription =" in it || "Node" in it }.joinToString("\n"), e) }

    /** A second session of the app's account, as another phone of the client has. */
    private fun clientToken(email: String): String {
        // Starts an email sign-in for the same address the app used, so the token below belongs to
        // the same account.
        standInPost("$api/auth/email/start", """{"email":"$email"}""")
        // The code comes from AppStart.emailCode for that address; only accessToken is read from
        // the verify reply.
        return standInPost("$api/auth/email/verify", """{"email":"$email","code":"${AppStart.emailCode(email)}"}""")
            .getValue("accessToken").jsonPrimitive.content
    }

    /** A quote request to the studio (as the try-on form sends it); the dialog's id. */
    private fun request(token: String, comment: String): String =
        standInPost(
            "https://studio-api.example/api/ios/v1/chat/client/requests",
            """{"operationId":"${UUID.randomUUID()}","studioIds":["$studio"],"vehicle":"Лада Веста","comment":"$comment"}""",
            token,
        ).getValue("ids").jsonArray.single().jsonPrimitive.content

    /**
     * The token supplier returns the same token on every call, so the test acts as either party
     * without touching the app's own session.
     */
    private fun side(token: String, side: StudioChatSide) = StudioChatApi(StudioHttp({ token }), side)
    /**
     * Every direct call to the chat API from a test body is wrapped in this.
     */
    private fun <T> off(work: suspend () -> T): T = AppStart.offMain(compose) { work() }

    /**
     * Needs a dialog already open: the text goes into the field described by w2_chat_message and
     * the tagged send button posts it.
     */
    private fun type(text: String) {
        compose.onNodeWithContentDescription(s(R.string.w2_chat_message)).performTextInput(text)
        compose.onNodeWithTag("studio-chat-send").performClick()
    }

    @Test
    fun clientWritesFromTheChatLinkAndReadsTheStudiosAnswer() {
        // A new address gives a new account, so the client's dialog list holds only this test's
        // request, which the single() check at the end relies on.
        val email = AppStart.newEmail()
        account = AppStart.signIn(compose, model, email)
        val owner = standInAccount()
        StudioChatRoutes.owners[studio] = owner.id
        val token = clientToken(email)
        val dialog = request(token, "Сколько стоит химчистка?")
        // newIntent hands the chat link to the running activity, which opens that dialog without a
        // relaunch.
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("inucar://chat/$dialog")))
        waitFor { shown("Сколько стоит химчистка?") }

        type("Можно в субботу?")
        val asStudio = side(owner.token, StudioChatSide.Studio)
        // Polls the studio side of the same dialog until the typed text arrives there.
        waitFor { off { asStudio.thread(dialog, null) }.messages.any { it.text == "Можно в субботу?" } }
        // A photo from the system picker goes the same way.
        compose.onNodeWithTag("studio-chat-add-photo").performClick()
        // Lets the tap start the picker before the started activity is read below.
        compose.waitForIdle()
        // A copy of a bundled demo image in the cache directory, so the Uri returned to the app
        // points at a real file.
        val picked = File(ApplicationProvider.getApplicationContext<android.app.Application>().cacheDir, "chat-photo.jpg")
            .apply { writeBytes(File("src/main/assets/tryon/Previews/Photo/demo-car.jpg").readBytes()) }
        val activity = shadowOf(app.get())
        // Fails the test if the tap started no activity for result.
        val pick = checkNotNull(activity.nextStartedActivityForResult)
        // Answers the picker with RESULT_OK and the file Uri as data, as a system picker would.
        activity.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // Sending is attempted only once the send button is enabled again after the photo result.
        waitFor { compose.onAllNodes(hasTestTag("studio-chat-send") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("studio-chat-send").performClick()
        // A message with a photo id on the studio side shows the picture went through.
        waitFor { off { asStudio.thread(dialog, null) }.messages.any { it.photoId != null } }

        // The studio answers; the open dialog shows it and marks it read.
        off { asStudio.send(ChatOutgoing(dialog, ChatNewMessage(ChatKind.message, "Да, приезжайте к десяти"))) }
        // Thirty seconds here: the answer reaches the open dialog through the chat's polling
        // rather than a direct reply.
        waitFor(30) { shown("Да, приезжайте к десяти") }
        // Zero unread on the client's only dialog shows the open dialog marked the answer read.
        waitFor { off { side(token, StudioChatSide.Client).dialogs(null) }.single().unread == 0 }
    }

    @Test
    fun studioAnswersFromTheInboxInItsWorkspace() {
        // A Max studio with server storage (set in the stand-in's wallet as its purchase would).
        val owner = AppStart.signIn(compose, model)
        // The tier is read on start, so the app is closed and started in a new process before the
        // workspace is expected.
        WalletRoutes.studios[owner.handle.accountId] = buildJsonObject { put("tier", "max"); put("storage", "server") }
        // Here the app's own account answers for the studio.
        StudioChatRoutes.owners[studio] = owner.handle.accountId
        AppStart.close(app)
        AppStart.newProcess()
        app = AppStart.launch()
        model = AppStart.model(app)
        val client = standInAccount()
        val dialog = request(client.token, "Нужна полировка")

        // The workspace is up once the account has a studio and the orders navigation is on
        // screen.
        waitFor { (model.screen.value as? Screen.Account)?.studio != null && shown(s(R.string.sw_nav_orders)) }
        compose.onNodeWithContentDescription(s(R.string.sw_nav_menu)).performClick()
        compose.onNode(hasText(s(R.string.sw_nav_funnel)) and hasClickAction()).performClick()
        waitFor { shown(s(R.string.sw_funnel_messages)) }
        compose.onNodeWithText(s(R.string.sw_funnel_messages)).performClick()
        // The row is found by its tag together with the request's comment, since the dialog id is
        // not on screen.
        val row = hasTestTag("studio-chat-dialog") and hasText("Нужна полировка", substring = true)
        waitFor { compose.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(row).performClick()
        waitFor { shown("Нужна полировка") }
        type("Здравствуйте, 15 000 ₽")
        // The reply typed in the workspace reaches the client's side of the same dialog.
        waitFor { off { side(client.token, StudioChatSide.Client).thread(dialog, null) }.messages.any { it.text == "Здравствуйте, 15 000 ₽" } }
        // One unread: the client has not opened the dialog since the studio answered.
        waitFor { off { side(client.token, StudioChatSide.Client).dialogs(null) }.single().unread == 1 }
    }

    @Test
    fun queuedMessageIsSentByTheRetryWorker() {
        val email = AppStart.newEmail()
        account = AppStart.signIn(compose, model, email)
        val owner = standInAccount()
        StudioChatRoutes.owners[studio] = owner.id
        val dialog = request(clientToken(email), "Есть окно на этой неделе?")
        // The app's client chat left a message in its queue (its cache on disk) when it closed.
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The scope names the account and the client side; its directory and unique work name
        // below are both derived from it.
        val work = StudioChatWorkScope(account.handle.accountId, StudioChatSide.Client, null)
        off {
            // The store only queues here; the message leaves later through the worker, not this
            // store.
            val store = StudioChatStore(work.directory(context.noBackupFilesDir), side("-", StudioChatSide.Client), { true })
            // check fails the test if the store refuses to queue the message.
            check(store.queueMessage(dialog, ChatNewMessage(ChatKind.message, "Жду ответа")))
            store.closeScope()
            // What the app's store does when it closes with deliveries still queued.
            work.schedule(context)
        }
        // The worker runs as WorkManager would run the queued work (its scheduler is the first test's in this JVM).
        val manager = WorkManager.getInstance(context) as WorkManagerImpl
        // The unique name comes from the same scope directory, and single() requires exactly one
        // work entry for it.
        val queued = manager.getWorkInfosForUniqueWork(work.uniqueName(context.noBackupFilesDir)).get(5, TimeUnit.SECONDS).single()
        // The input is read from the stored work spec, so the worker gets exactly what schedule
        // saved.
        val input = off { manager.workDatabase.workSpecDao().getWorkSpec(queued.id.toString())!!.input }
        // Built directly with WorkManager's own executors, task executor, factory and updaters,
        // with a run attempt count of 1.
        val worker = StudioChatRetryWorker(context, WorkerParameters(
            UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 1, 0,
            manager.configuration.executor, Dispatchers.IO, manager.workTaskExecutor, manager.configuration.workerFactory,
            WorkProgressUpdater(manager.workDatabase, manager.workTaskExecutor),
            WorkForegroundUpdater(manager.workDatabase, manager.processor, manager.workTaskExecutor),
        ))
        // Success means the worker delivered what the scope's queue held.
        assertEquals(ListenableWorker.Result.success(), off { worker.doWork() })
        val asStudio = side(owner.token, StudioChatSide.Studio)
        // The studio side sees the queued text in the dialog, so delivery happened through the
        // worker alone.
        assertTrue(off { asStudio.thread(dialog, null) }.messages.any { it.text == "Жду ответа" })
    }
}
