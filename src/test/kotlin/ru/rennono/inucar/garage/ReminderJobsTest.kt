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
import java.time.LocalDate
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
import ru.rennono.inucar.feature.notifications.localReminderIntent
import ru.rennono.inucar.feature.notifications.reminderWorkName
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.ui.InUCarViewModel
import ru.rennono.inucar.ui.shell.ShellRoute

/** Local reminders: turned on in Profile settings, a policy's expiry is queued through WorkManager; a reminder's tap opens its route. */
@RunWith(AndroidJUnit4::class)
class ReminderJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: ActivityController<MainActivity>
    private lateinit var model: InUCarViewModel
    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    @Before fun start() {
        AppStart.bringUp()
        AppStart.freshInstall()
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app = AppStart.launch()
        model = AppStart.model(app)
        AppStart.signIn(compose, model)
    }

    @After fun close() = AppStart.close(app)

    @Test
    fun aPolicyExpiryIsQueuedAndTheReminderTapOpensThePolicy() {
        val records = model.records.value!!
        val end = LocalDate.now().plusDays(60).toString()
        CoroutineScope(Dispatchers.IO).launch {
            records.saveHeader("documents", JsonObject(mapOf("policy" to JsonObject(mapOf(
                "number" to JsonPrimitive("ХХХ0123456789"), "endDate" to JsonPrimitive(end), "insurer" to JsonPrimitive("Стандарт"),
            )))))
        }
        val owner = ReminderScheduler.scope(records)
        val work = WorkManager.getInstance(context)
        // The policy reminder is off until the owner turns it on in Profile settings.
        compose.onNodeWithTag("personal-tab-Profile").performClick()
        compose.onNodeWithText(AppStart.string(R.string.profil_settings)).performScrollTo().performClick()
        compose.onNodeWithText(AppStart.string(R.string.profil_notifications)).performScrollTo().performClick()
        compose.onNodeWithText(AppStart.string(R.string.profil_reminders_osago)).performScrollTo().performClick()
        AppStart.waitFor(compose, 30) {
            ReminderKind.Policy.leads.all { lead ->
                work.getWorkInfosForUniqueWork(reminderWorkName(owner, ReminderKind.Policy, lead, null)).get(5, TimeUnit.SECONDS)
                    .any { it.state == WorkInfo.State.ENQUEUED }
            }
        }
        // While the account is active its reminders are re-planned daily in the background too.
        assertTrue(work.getWorkInfosForUniqueWork("profil-reminder-replan").get(5, TimeUnit.SECONDS).any { it.state == WorkInfo.State.ENQUEUED })
        compose.onNodeWithTag("personal-tab-Garage").performClick()
        app.newIntent(localReminderIntent(context, owner, ReminderKind.Policy, 30, null))
        // The policy opens over the tabs (InUCarContent's route overlay) for this account's scope.
        AppStart.waitFor(compose) { model.pendingRoute.value?.let { it.route == ShellRoute.Policy() && it.isActive(model.wiringScope().generation) } == true }
    }
}
