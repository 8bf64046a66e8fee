/*
 * Shows a live camera preview that handles the camera permission, pause and resume, and restarting
 * after errors. A lifecycle observer keeps the resumed flag and the permission flags current. The
 * camera view is composed only while permission is granted, and each session it reports replaces
 * the previous one and publishes its frame-capture function. The caller's capture state gets a
 * lambda that returns frames only while resumed. A status overlay with one action button appears
 * when permission is missing or denied, or the camera failed to start.
 */
package ru.rennono.inucar.feature.tryon

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.atomic.AtomicReference

/**
 * The caller owns capture, but this composable writes it: it sets a frame lambda there while
 * composed and sets it back to null when it leaves.
 */
@Composable
fun LiveTryOnPreview(
    modifier: Modifier,
    activeMaskPath: String?,
    capture: MutableState<(() -> Bitmap?)?>
) {
    val context: Context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    var lifecycleResumed by remember { mutableStateOf(false) }

    // The grant is re-read on every call, so a permission changed in system settings is noticed on
    // the next resume.
    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    var permissionGranted by remember { mutableStateOf(hasPermission()) }
    // This stays true while the system dialog is open and disables the button, so a second request
    // cannot be launched.
    var requestingPermission by remember { mutableStateOf(false) }
    var permissionDenied by remember { mutableStateOf(false) }
    var cameraStartError by remember { mutableStateOf<String?>(null) }
    // Incrementing this changes the key around the camera view, so Compose disposes it and
    // composes a fresh one.
    var cameraRestartKey by remember { mutableStateOf(0) }

    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        requestingPermission = false
        permissionGranted = granted
        // A refusal sets permissionDenied, and statusMessage checks that flag first.
        permissionDenied = !granted
    }

    DisposableEffect(lifecycle, context) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    permissionGranted = hasPermission()
                    // Only a confirmed grant clears the denied flag, so after a refusal the denied
                    // message stays until a later resume finds the grant.
                    if (permissionGranted) permissionDenied = false
                    lifecycleResumed = true
                }
                // Pausing turns the camera view off and makes capture return null.
                Lifecycle.Event.ON_PAUSE -> lifecycleResumed = false
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
        }
    }

    var session by remember { mutableStateOf<LiveCameraSession?>(null) }
    // The capture lambda is installed once, and reading this reference on each call lets it reach
    // the newest session's frame function without being replaced.
    val frameSource = remember { AtomicReference<() -> Bitmap?>({ null }) }

    // Keyed on Unit, so this runs only when the preview leaves composition, and it stops whatever
    // session is current at that moment.
    DisposableEffect(Unit) {
        onDispose {
            session?.stop()
        }
    }

    // Frames are only handed out while the screen is resumed.
    DisposableEffect(capture) {
        // The resumed flag is read when the lambda is called, not when it is created.
        capture.value = { if (lifecycleResumed) frameSource.get().invoke() else null }
        onDispose { capture.value = null }
    }

    // Order sets priority: a refusal shows its message even when a start error is also set, and a
    // start error outranks plain missing permission.
    val statusMessage = when {
        permissionDenied -> "Разреши камеру, чтобы включить live preview."
        cameraStartError != null -> cameraStartError
        !permissionGranted -> "Нужен доступ к камере."
        else -> null
    }

    Box(modifier = modifier.clip(RoundedCornerShape(24.dp)).background(TryOnStageBackground)) {
        if (permissionGranted) {
            // The previous session is stopped before the new one is stored, and a null session
            // resets the frame source to return null.
            key(cameraRestartKey) { LiveCameraView(
                modifier = Modifier.fillMaxSize(),
                enabled = lifecycleResumed,
                activeMaskPath = activeMaskPath,
                onSession = { newSession ->
                    session?.stop()
                    session = newSession
                    frameSource.set(newSession?.captureFrame ?: { null })
                },
                onStreamReady = {
                    cameraStartError = null
                },
                onError = { message ->
                    cameraStartError = message
                }
            ) }
        }

        // The overlay covers the preview only while there is a message to show.
        statusMessage?.let { message ->
            Column(
                modifier = Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = message,
                    style = MaterialTheme.typography.bodyLarge,
                    color = Color.White,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.background(
                        TryOnStageBackground.copy(alpha = 0.82f),
                        RoundedCornerShape(16.dp)
                    ).padding(horizontal = 16.dp, vertical = 12.dp)
                )
                Spacer(Modifier.height(12.dp))
                // With permission the button clears the error and rebuilds the camera view;
                // without it the button clears the error and asks for the permission.
                Button(
                    enabled = !requestingPermission,
                    onClick = {
                        if (permissionGranted) {
                            cameraStartError = null
                            cameraRestartKey++
                        } else {
                            requestingPermission = true
                            cameraStartError = null
                            permissionLauncher.launch(Manifest.permission.CAMERA)
                        }
                    }
                ) {
                    Text(if (permissionGranted) "Перезапустить камеру" else "Дать доступ к камере")
                }
            }
        }
    }
}
