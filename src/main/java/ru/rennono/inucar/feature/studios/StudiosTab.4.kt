package ru.rennono.inucar.feature.studios

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.imeNestedScroll
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle

/**
 * Listeneintrag mit der Beitrittskarte für ein Studio.
 */
@Composable
private fun studioJoinItem(
    record: StudioTrialRecord,
    model: StudiosViewModel,
    item: LazyGridItemScope
) {
    // Remembered per model so the card keeps the same callback across recompositions.
    val onJoin = remember(model) { studioJoinHandler(model) }
    StudioJoinCard(
        record,
        onJoin
    )
}

/**
 * Textschaltfläche zum Entsperren; zeigt die Anzahl der gesperrten Studios.
 */
@Composable
private fun unblockItem(
    model: StudiosViewModel,
    state: State<out Set<String>>,
    item: LazyGridItemScope
) {
    val onUnblock = remember(model) { studioUnblockHandler(model) }
    // The label shows the size of the blocked set, so three blocked studios show 3.
    InUCarButton(
        stringResource(R.string.studios_unblock, blockedStudios(state).size),
        onUnblock,
        style = InUCarButtonStyle.Text
    )
}

/**
 * Ab Android 11 übernimmt imeNestedScroll das Ein- und Ausblenden der Tastatur.
 * Darunter blendet ein Wischen des Nutzers nach unten die sichtbare Tastatur aus
 * und entfernt den Fokus; der Scroll selbst wird nicht verbraucht.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun studioDirectoryImeScroll(): androidx.compose.ui.Modifier {
    // Android 11 (API 30) and later hand the keyboard over to imeNestedScroll, so the manual
    // connection below is used only on older versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return Modifier.imeNestedScroll()
    // With the keyboard hidden there is nothing to dismiss, so no connection is attached;
    // isImeVisible is read again when the insets change.
    if (!WindowInsets.isImeVisible) return Modifier
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Keyed on both locals so the connection never calls a stale focus manager or keyboard
    // controller.
    val current = remember(focusManager, keyboard) {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Only a user drag with positive y hides the keyboard; flings and programmatic
                // scrolls leave it alone.
                if (source == NestedScrollSource.UserInput && available.y > 0f) {
                    keyboard?.hide()
                    focusManager.clearFocus()
                }
                // Nothing is consumed, so the list still receives the full scroll delta.
                return Offset.Zero
            }
        }
    }
    return Modifier.nestedScroll(current)
}

/**
 * Liefert eine Aktion, die die ungefähre Standortberechtigung anfragt und das Ergebnis an [onResult] meldet.
 */
@Composable
fun rememberStudioLocationPermissionRequest(onResult: (Boolean) -> Unit): () -> Unit {
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), onResult)
    // Only coarse location is requested; onResult receives true when it is granted.
    return remember(launcher) { { launcher.launch(Manifest.permission.ACCESS_COARSE_LOCATION) } }
}

/**
 * Hinweistext zum Umgebungsstatus, oder null, wenn keiner angezeigt wird.
 */
fun studioNearbyStateDescription(near: NearbyState): Int? = when (near) {
    NearbyState.Off -> R.string.studios_nearby_hint
    NearbyState.Locating -> R.string.studios_locating
    else -> null
}
