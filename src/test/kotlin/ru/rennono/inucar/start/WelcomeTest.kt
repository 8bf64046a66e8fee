/*
 * Checks that a fresh install flagged as debuggable opens on the guest welcome, and that tapping
 * the browse button ends the welcome and reveals the Profile tab. The debuggable flag is set on
 * the shared application info after freshInstall and before launch. The After step clears only
 * that bit again, so later tests begin as a release build.
 */
package ru.rennono.inucar.start

import android.app.Application
import android.content.pm.ApplicationInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.android.controller.ActivityController
import ru.rennono.inucar.MainActivity
import ru.rennono.inucar.R

/** The guest welcome of an internal (debuggable, not from the store) build on its first start. */
@RunWith(AndroidJUnit4::class)
class WelcomeTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Null until launch returns, so close skips AppStart.close when the test failed before
     * launching.
     */
    private var app: ActivityController<MainActivity>? = null

    @After fun close() {
        app?.let(AppStart::close)
        // Robolectric may keep the package's info for the next test: back to a release build.
        ApplicationProvider.getApplicationContext<Application>().applicationInfo.apply { flags = flags and ApplicationInfo.FLAG_DEBUGGABLE.inv() }
    }

    @Test
    fun firstStartOfAnInternalBuildWelcomesTheGuestUntilBrowsing() {
        AppStart.bringUp()
        AppStart.freshInstall()
        // A bitwise or sets FLAG_DEBUGGABLE and keeps every other flag as it was; close clears
        // only this bit with and-inv.
        ApplicationProvider.getApplicationContext<Application>().applicationInfo.apply { flags = flags or ApplicationInfo.FLAG_DEBUGGABLE }
        // Stored in app as soon as it exists, so the After step can close it even if a later
        // assertion fails.
        val started = AppStart.launch().also { app = it }
        val model = AppStart.model(started)
        AppStart.waitFor(compose) { model.welcome.value }
        // Before browsing, the Profile tab is not in the tree at all.
        compose.onNodeWithTag("personal-tab-Profile").assertDoesNotExist()
        compose.onNodeWithText(AppStart.string(R.string.profil_welcome_browse)).performScrollTo().performClick()
        // The welcome state is already false right after the tap, before the tab is checked.
        assertFalse(model.welcome.value)
        compose.onNodeWithTag("personal-tab-Profile").assertExists()
    }
}
