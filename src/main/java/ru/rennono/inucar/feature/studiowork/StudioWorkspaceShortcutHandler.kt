/*
 * Turns Meta or Ctrl plus a digit key into a section switch in the wide layout. The layout flags
 * and shared navigation states are captured at construction, so the handler must be rebuilt to see
 * new wide or overlayOpen values. On a match, everything is passed to selectSection with the
 * chosen section.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope

internal class StudioWorkspaceShortcutHandler(
    private val shortcuts: Map<Int, StudioSection>,
    private val wide: Boolean,
    private val overlayOpen: Boolean,
    private val haptics: HapticFeedback,
    private val state: StudioWorkspaceState,
    private val drawer: DrawerState,
    private val chromeScope: CoroutineScope,
    private val routes: MutableState<ArrayList<String>>,
    private val holder: SaveableStateHolder,
    private val sectionStacks: MutableState<HashMap<String, ArrayList<String>>>,
    private val tryOnCarId: MutableState<String>,
    private val chooseTryOnCar: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val native = event.nativeKeyEvent
        // Offsets from KEYCODE_0, so the 3 key (KEYCODE_3) looks up shortcuts[3]; keys without a
        // map entry give null.
        val section = shortcuts[native.keyCode - android.view.KeyEvent.KEYCODE_0]
        // Returns false so the event propagates unless every condition for a shortcut holds.
        if (!wide || overlayOpen || section == null || !(native.isMetaPressed || native.isCtrlPressed)) {
            return false
        }
        // Only the first key-down selects; repeats and key-up still return true, consuming the
        // shortcut without reselecting.
        if (event.type == KeyEventType.KeyDown && native.repeatCount == 0) {
            selectSection(haptics, state, drawer, chromeScope, routes, holder, sectionStacks, tryOnCarId, chooseTryOnCar, section)
        }
        return true
    }
}
