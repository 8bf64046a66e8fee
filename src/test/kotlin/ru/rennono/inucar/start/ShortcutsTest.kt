/*
 * Runs MainActivity under tablet landscape qualifiers so the shell shows a sidebar. Ctrl shortcuts
 * are sent straight to dispatchKeyShortcutEvent, and the view model's selected tab is checked
 * after each one.
 */
package ru.rennono.inucar.start

import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import ru.rennono.inucar.MainActivity
import ru.rennono.inucar.ui.shell.AppTab

/** MainActivity's hardware-keyboard shortcuts on a tablet, where the shell shows the sidebar. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
class ShortcutsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: ActivityController<MainActivity>

    @Before fun start() {
        AppStart.bringUp()
        AppStart.freshInstall()
        app = AppStart.launch()
        compose.waitForIdle()
    }

    @After fun close() = AppStart.close(app)

    private fun press(keyCode: Int, meta: Int): Boolean =
        app.get().dispatchKeyShortcutEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta))

    @Test
    fun ctrlDigitSelectsATabAndCtrlNReturnsToTryOn() {
        val model = AppStart.model(app)
        // The sidebar entry confirms the tablet layout is in use.
        compose.onNodeWithTag("personal-sidebar-Profile").assertExists()
        press(KeyEvent.KEYCODE_5, KeyEvent.META_CTRL_ON)
        compose.waitForIdle()
        // Ctrl+5 selects the Profile tab.
        assertEquals(AppTab.Profile, model.navigation.value.selectedTab)
        press(KeyEvent.KEYCODE_N, KeyEvent.META_CTRL_ON)
        compose.waitForIdle()
        // Ctrl+N goes back to TryOn.
        assertEquals(AppTab.TryOn, model.navigation.value.selectedTab)
        // A digit without a tab is left to the system.
        assertFalse(press(KeyEvent.KEYCODE_9, KeyEvent.META_CTRL_ON))
    }
}
