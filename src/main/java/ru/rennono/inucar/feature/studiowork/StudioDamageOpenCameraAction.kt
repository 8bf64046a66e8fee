/*
 * Adapts studioDamageOpenCamera into a no-argument callback for the damage dialog, holding the
 * wiring scope, coroutine scope, context and camera launcher. It also holds the requesting,
 * capture path and read error holders, so camera start-up and its result share one set of dialog
 * state.
 */
package ru.rennono.inucar.feature.studiowork

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.rennono.inucar.ui.wiring.WiringScope

/** Starts the camera capture for a damage photo from the damage dialog. */
internal class StudioDamageOpenCameraAction(
    private val frame: WiringScope,
    private val requestingCamera: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val state: StudioWorkspaceState,
    private val context: Context,
    private val camera: ManagedActivityResultLauncher<Uri, Boolean>,
    private val capturePath: MutableState<String?>,
    private val readError: MutableState<Boolean>
) : () -> Unit {
    /**
     * Each call forwards the same captured objects; the MutableState holders give the callee
     * current values at tap time, not values from construction.
     */
    override fun invoke() = studioDamageOpenCamera(
        frame,
        requestingCamera,
        scope,
        state,
        context,
        camera,
        capturePath,
        readError
    )
}
