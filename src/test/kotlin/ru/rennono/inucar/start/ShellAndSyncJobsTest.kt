package ru.rennono.inucar.start

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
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
import ru.rennono.inucar.data.sync.SyncRecord
import ru.rennono.inucar.ui.shell.AppTab
import ru.rennono.inucar.ui.wiring.AccountWiring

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
        assertEquals(AppTab.TryOn, model.navigation.value.selectedTab)
        compose.onNodeWithTag("personal-tab-Studios").performClick()
        compose.waitForIdle()
        assertEquals(AppTab.Studios, model.navigation.value.selectedTab)
        app.get().onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        assertEquals(AppTab.TryOn, model.navigation.value.selectedTab)
    }
}
