package ru.rennono.inucar.tryon

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.rennono.inucar.MainActivity
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.tryon.JobStatus
import ru.rennono.inucar.feature.tryon.TryOnReconcileWorker
import ru.rennono.inucar.feature.tryon.tryOnOperationStore
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.tryon.TryOnScreens.pickDemoPhoto
import ru.rennono.inucar.tryon.TryOnScreens.waitWithClock

/** From MainActivity: a render left behind is finished by the reconcile worker, whose notice opens it. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2400dp")
class TryOnBackgroundJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context get() = ApplicationProvider.getApplicationContext<Application>()
    private val opened = mutableListOf<ActivityController<MainActivity>>()

    @Before fun start() {
        AppStart.bringUp()
        AppStart.freshInstall()
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AppStart.network()
        TryOnScreens.fresh()
    }

    @After fun close() {
        opened.filter { !it.get().isDestroyed }.forEach(AppStart::close)
    }

    private fun shown(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    /** A worker's parameters as WorkManager builds them (its scheduler is the first test's in this JVM). */
    private fun parameters(input: Data, attempt: Int): WorkerParameters {
        val work = WorkManager.getInstance(context) as WorkManagerImpl
        return WorkerParameters(
            UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), attempt, 0,
            work.configuration.executor, Dispatchers.IO, work.workTaskExecutor, work.configuration.workerFactory,
            WorkProgressUpdater(work.workDatabase, work.workTaskExecutor),
            WorkForegroundUpdater(work.workDatabase, work.processor, work.workTaskExecutor),
        )
    }

    /** Runs the reconcile once as WorkManager would, off the main thread, while the main looper keeps going. */
    private fun runWorker(input: Data, attempt: Int): ListenableWorker.Result {
        val result = AtomicReference<ListenableWorker.Result?>()
        CoroutineScope(Dispatchers.IO).launch { result.set(TryOnReconcileWorker(context, parameters(input, attempt)).doWork()) }
        val end = System.currentTimeMillis() + 30_000
        while (result.get() == null) {
            check(System.currentTimeMillis() < end) { "the reconcile did not end" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        return result.get()!!
    }

    /** Signs in, submits a render of the demo car from the Try-on tab and waits until its first poll is recorded. */
    private fun submitRender(app: ActivityController<MainActivity>): String {
        val owner = AppStart.signIn(compose, AppStart.model(app)).handle.accountId
        compose.onNodeWithTag("personal-tab-TryOn").performClick()
        compose.waitWithClock { shown("tryon-choose-photo") }
        compose.pickDemoPhoto(app)
        compose.waitWithClock { shown("vehicle-recognition-card") }
        compose.onAllNodesWithTag("tryon-film").onFirst().performScrollTo().performClick()
        compose.waitWithClock { compose.onAllNodesWithText(AppStart.string(R.string.tryon_daily_balance, 5), substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("tryon-start").performScrollTo().performClick()
        // The render is submitted and the screen's first poll recorded; its next poll waits on the clock, which stays still here.
        val store = tryOnOperationStore(context)
        val end = System.currentTimeMillis() + 30_000
        while (store.load(owner)?.status != JobStatus.Running) {
            check(System.currentTimeMillis() < end) { "the render was not submitted" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return owner
    }

    /** The render's reconcile, queued when it was submitted. */
    private fun queued(owner: String): String {
        val key = tryOnOperationStore(context).load(owner)!!.key
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("tryon:render:$owner:$key").get(5, TimeUnit.SECONDS)
        assertTrue(work.isNotEmpty())
        return key
    }

    /** WorkManager runs the reconcile again until the render is done (each run polls once); the notice it posted. */
    private fun reconcile(owner: String, key: String): Notification {
        val input = Data.Builder().putString("owner", owner).putString("key", key).build()
        var attempt = 0
        while (runWorker(input, attempt) is ListenableWorker.Result.Retry) check(++attempt < 5)
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val notice = shadowOf(manager).allNotifications.single { it.channelId == "tryon-results" }
        assertEquals(AppStart.string(R.string.tryon_notification_ready), notice.extras.getString(Notification.EXTRA_TITLE))
        return notice
    }

    @Test
    fun renderLeftBehindIsFinishedInTheBackgroundAndItsNoticeOpensTheResult() {
        val app = AppStart.launch().also(opened::add)
        val owner = submitRender(app)
        // The person leaves the app: the activity goes, and its flow with it.
        AppStart.close(app)
        val notice = reconcile(owner, queued(owner))
        // Its tap starts the app on the result.
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(notice.contentIntent).savedIntent).setup().also(opened::add)
        compose.waitWithClock { shown("tryon-result-after") }
    }

    @Test
    fun renderOfAStoppedAppIsFinishedInTheBackgroundAndItsNoticeOpensTheResult() {
        val app = AppStart.launch().also(opened::add)
        val owner = submitRender(app)
        // The app goes to the background with the look still chosen; the screen's flow waits for its next poll.
        app.pause().stop()
        val notice = reconcile(owner, queued(owner))
        // Its tap brings the app back on the result.
        app.restart()
        app.newIntent(shadowOf(notice.contentIntent).savedIntent)
        app.resume()
        compose.waitWithClock { shown("tryon-result-after") }
        // The screen's own poll finds the render done by the worker: no error is left behind the result.
        compose.runOnIdle { app.get().onBackPressedDispatcher.onBackPressed() }
        compose.waitWithClock { shown("tryon-configurator") }
        assertTrue(compose.onAllNodesWithTag("tryon-message").fetchSemanticsNodes().isEmpty())
    }
}
