/*
 * Runs the whole local-reminder path in a launched, signed-in app. The test shifts the default
 * time zone so that 10:00 local falls 45 seconds from now, stores a policy ending 30 days after
 * that day, and turns the policy reminder on in Profile settings. It then waits until every policy
 * lead is enqueued, runs the month-ahead worker itself with its queued input, and finds the posted
 * notification on the documents channel. Finally it replays that notification's content intent and
 * checks that the pending route opens the policy for the current scope.
 */
package ru.rennono.inucar.garage

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import android.app.NotificationManager
import androidx.work.ListenableWorker
import androidx.work.impl.WorkManagerImpl
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.rennono.inucar.MainActivity
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.notifications.ReminderKind
import ru.rennono.inucar.feature.notifications.ReminderScheduler
import ru.rennono.inucar.feature.notifications.ReminderWorker
import ru.rennono.inucar.feature.notifications.reminderWorkName
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.ui.InUCarViewModel
import ru.rennono.inucar.ui.shell.ShellRoute

/** Local reminders: turned on in Profile settings, a policy's expiry is queued through WorkManager, posted on its lead day; its tap opens its route. */
@RunWith(AndroidJUnit4::class)
class ReminderJobsTest {
    /**
     * An empty compose rule: AppStart.launch starts the activity, and the rule only drives and
     * waits on its composition.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: ActivityController<MainActivity>
    private lateinit var model: InUCarViewModel
    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Order matters: bring-up, a fresh install and the notification permission all come before
     * launch, and the model is read from the launched activity before signing in.
     */
    @Before fun start() {
        AppStart.bringUp()
        AppStart.freshInstall()
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app = AppStart.launch()
        model = AppStart.model(app)
        AppStart.signIn(compose, model)
    }

    /**
     * Captured when the test instance is built, before the test replaces the default zone, so
     * close can restore it for later tests in the same JVM.
     */
    private val zone = TimeZone.getDefault()

    /**
     * Restores the zone before the app is closed.
     */
    @After fun close() {
        TimeZone.setDefault(zone)
        AppStart.close(app)
    }

    @Test
    fun aPolicyReminderIsPostedOnItsLeadDayAndItsTapOpensThePolicy() {
        compose.onNodeWithTag("personal-tab-Profile").performClick()
        AppStart.onScreen(compose, compose.onNodeWithText(AppStart.string(R.string.profil_settings))).performClick()
        AppStart.onScreen(compose, compose.onNodeWithText(AppStart.string(R.string.profil_notifications))).performClick()
        // The phone's zone puts 10:00 (when reminders fire) 20 s ahead, on the policy's 30-days-before day.
        val fire = Instant.now().plusSeconds(45).truncatedTo(ChronoUnit.SECONDS)
        // The UTC calendar date of the fire instant; the policy's dates are counted from this day.
        val day = fire.atOffset(ZoneOffset.UTC).toLocalDate()
        // The offset is the seconds from fire to 10:00 UTC on that day, so local time at fire
        // reads 10:00. For example, fire at 09:30Z gives +1800 s, i.e. +00:30, and fire at 15:00Z
        // gives -05:00. The offset always lies between -14:00 and +10:00, which ZoneOffset
        // accepts.
        val offset = ZoneOffset.ofTotalSeconds(ChronoUnit.SECONDS.between(fire, day.atTime(10, 0).toInstant(ZoneOffset.UTC)).toInt())
        // SimpleTimeZone takes milliseconds, hence the multiplication by 1000.
        TimeZone.setDefault(SimpleTimeZone(offset.totalSeconds * 1000, offset.id))
        // The records store exists once the user is signed in; the non-null assertion relies on
        // that.
        val records = model.records.value!!
        // The header save runs on IO and is not joined; the later polling waits cover its
        // completion.
        CoroutineScope(Dispatchers.IO).launch {
            // The policy ends 30 days after the fire day, so its 30-day lead falls on that day at
            // local 10:00.
            records.saveHeader("documents", JsonObject(mapOf("policy" to JsonObject(mapOf(
                "number" to JsonPrimitive("ХХХ0123456789"), "endDate" to JsonPrimitive(day.plusDays(30).toString()), "insurer" to JsonPrimitive("Стандарт"),
            )))))
        }
        // The owner scope used to name each unique reminder work below.
        val owner = ReminderScheduler.scope(records)
        val work = WorkManager.getInstance(context)
        // The policy reminder is off until the owner turns it on in Profile settings; then each lead is queued.
        compose.onNodeWithText(AppStart.string(R.string.profil_reminders_osago)).performScrollTo().performClick()
        // Polls, with the limit 30 passed to waitFor, until each policy lead's unique work for
        // this owner has an ENQUEUED entry.
        AppStart.waitFor(compose, 30) {
            ReminderKind.Policy.leads.all { lead ->
                work.getWorkInfosForUniqueWork(reminderWorkName(owner, ReminderKind.Policy, lead, null)).get(5, TimeUnit.SECONDS)
                    .any { it.state == WorkInfo.State.ENQUEUED }
            }
        }
        // While the account is active its reminders are re-planned daily in the background too.
        assertTrue(work.getWorkInfosForUniqueWork("profil-reminder-replan").get(5, TimeUnit.SECONDS).any { it.state == WorkInfo.State.ENQUEUED })
        // At 10:00 the month-ahead reminder's work runs as WorkManager would run it (its scheduler is the first test's in this JVM).
        val id = work.getWorkInfosForUniqueWork(reminderWorkName(owner, ReminderKind.Policy, 30, null)).get(5, TimeUnit.SECONDS).single().id
        // Waits until fire has been reached, so the worker runs at or after local 10:00.
        AppStart.waitFor(compose, 60) { !Instant.now().isBefore(fire) }
        // Carries the worker's result from the IO coroutine to the main thread; null means the
        // worker has not finished.
        val result = AtomicReference<ListenableWorker.Result?>()
        CoroutineScope(Dispatchers.IO).launch {
            // Reads the queued work spec by id from WorkManager's database on IO, so the worker
            // gets exactly the scheduled input.
            val input = (work as WorkManagerImpl).workDatabase.workSpecDao().getWorkSpec(id.toString())!!.input
            // doWork is called directly with hand-built parameters, not run by WorkManager.
            result.set(ReminderWorker(context, GarageTestCalls.parameters(context, input)).doWork())
        }
        // Only the worker's completion is awaited; its result value is not checked.
        AppStart.waitFor(compose, 30) { result.get() != null }
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // single fails the test unless exactly one notification is on the documents reminder
        // channel.
        val notice = shadowOf(manager).allNotifications.single { it.channelId == "inucar_documents_reminders" }
        compose.onNodeWithTag("personal-tab-Garage").performClick()
        // Delivers the notification's saved content intent to the running activity as a new
        // intent, the way a tap would.
        app.newIntent(shadowOf(notice.contentIntent).savedIntent)
        // The policy opens over the tabs (InUCarContent's route overlay) for this account's scope.
        AppStart.waitFor(compose) { model.pendingRoute.value?.let { it.route is ShellRoute.Policy && it.isActive(model.wiringScope().generation) } == true }
    }
}
