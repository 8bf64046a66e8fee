/*
 * Builds the live try-on lab screen by reducing camera hardware, permission, lifecycle and
 * intent-extra flags to one access value through labCameraAccess. That value decides when the
 * permission request fires, whether the camera session is started or paused, and which camera
 * phase is shown. Permission results and every ON_RESUME re-check write into remembered state,
 * which recomposes the screen and recomputes access. The snapshot reference and frame buffer
 * reference are created here and passed to LiveTryOnContent. The save action reads the snapshot
 * reference only while the screen is resumed. Camera binding and demo loading are parameters that
 * default to bindLabCamera and readLabDemo.
 */
package ru.rennono.inucar.feature.tryon

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.atomic.AtomicReference
import ru.rennono.inucar.R

// Live try-on lab screen: tracks camera permission and lifecycle state, keeps the camera
// session, and lays out the lab screen with its title, close button, save action and frame.
@Composable
fun LiveTryOnPreview(
    modifier: Modifier,
    catalog: TryOnCatalog,
    initialFilmId: String?,
    onBack: () -> Unit,
    onHandoff: ((String) -> Unit)?,
    bindCamera: (
        Context,
        LifecycleOwner,
        Int,
        AtomicReference<LabCameraStream>,
        (LabCameraFrame) -> Unit,
        (LiveCameraPhase) -> Unit,
    ) -> () -> Unit = ::bindLabCamera,
    readDemo: (Context) -> LabPhotoFrame = ::readLabDemo,
) {
    // Called at first composition and again on every ON_RESUME, so the granted flag follows
    // permission changes made while the screen was not resumed.
    fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    val context = LocalContext.current
    // Returns before any state is remembered, so nothing is composed when the lab cannot be
    // opened.
    if (!context.canOpenTryOnLab()) return
    val haptic = LocalHapticFeedback.current
    val activity = context.tryOnLabActivity()

    // True only when the extra is exactly "1". A missing activity or a missing extra gives false.
    val launchedByUiProbe = activity?.intent?.getStringExtra("TRYON_LIVE_DEMO") == "1"
    val branch07DeviceProbe = activity?.intent?.getStringExtra("BRANCH07_DEVICE_PROBE") == "1"
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    val hasCamera = remember {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }
    // Seeded from the current lifecycle state so the first composition is right before the
    // observer reports anything.
    var resumed by remember {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    var granted by remember { mutableStateOf(hasPermission(context)) }
    // Saveable, unlike granted, so the one-time request and the denial survive recreation, while
    // granted is read fresh from the system.
    var requested by rememberSaveable { mutableStateOf(false) }
    var denied by rememberSaveable { mutableStateOf(false) }

    var selectedFilmId by rememberSaveable { mutableStateOf(initialFilmId) }

    // Falls back to the first catalog film when no id is set or catalog.film finds nothing. An
    // empty catalog gives null.
    val selectedFilm: Film? = selectedFilmId?.let(catalog::film) ?: catalog.films.firstOrNull()

    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            granted = isGranted
            denied = !isGranted
        }

    DisposableEffect(lifecycle) {
        val listener = LifecycleEventObserver { _, event ->
            resumed = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            if (event == Lifecycle.Event.ON_RESUME) {
                granted = hasPermission(context)
                // This path only clears a denial and never sets one.
                if (granted) denied = false
            }
        }
        lifecycle.addObserver(listener)
        // Also runs when the lifecycle key changes, so an old lifecycle never keeps this observer.
        onDispose { lifecycle.removeObserver(listener) }
    }

    val access = labCameraAccess(
        launchedByUiProbe,
        hasCamera,
        granted,
        denied,
        resumed,
    )
    // Ask for the camera permission once, and only while the screen is resumed.
    LaunchedEffect(access, resumed) {
        if (resumed && access == LabCameraAccess.AwaitingPermission && !requested) {
            // Set before launching so a recomposition or re-run cannot show the dialog twice. A
            // launch that throws counts as a denial.
            requested = true
            try {
                permissionLauncher.launch(Manifest.permission.CAMERA)
            } catch (_: Throwable) {
                denied = true
            }
        }
    }
    var session by remember { mutableStateOf(LiveCameraSession()) }
    // Keyed only on access. For example, going from Ready to Paused calls pause, and the returned
    // session replaces the stored one.
    LaunchedEffect(access) {
        session = if (access == LabCameraAccess.Ready) {
            session.start()
        } else {
            session.pause()
        }
    }
    val phase = when (access) {
        // Only the Ready state shows the session's own phase; every other access state maps to a
        // fixed phase.
        LabCameraAccess.Ready -> session.phase
        LabCameraAccess.Paused -> LiveCameraPhase.Interrupted
        LabCameraAccess.Denied -> LiveCameraPhase.Denied
        LabCameraAccess.NoCamera, LabCameraAccess.Demo -> LiveCameraPhase.Unavailable
        LabCameraAccess.AwaitingPermission -> LiveCameraPhase.Idle
    }
    // Снимок текущего кадра для «Сохранить фото»; пока кадра нет, возвращает null.
    val snapshotCapture = remember {
        AtomicReference<(() -> Bitmap?)?>({ null })
    }
    val displayRotationDegrees = rememberLabDisplayRotation()
    // Remembered so the same stream holder survives recomposition while it is passed down to the
    // content.
    val frameBufferRef = remember { AtomicReference(LabCameraStream()) }

    LabLayout(
        modifier = modifier,
        title = R.string.volna3_lab_live_title,
        closeLabel = R.string.volna3_lab_live_close,
        close = onBack,
        headerAction = {
            LabSaveFrame(
                labelRes = R.string.volna3_lab_live_save,
                frame = { if (resumed) snapshotCapture.get()?.invoke() else null },
            )
        },
    ) {
        LiveTryOnContent(
            access = access,
            phase = phase,
            displayRotationDegrees = displayRotationDegrees,
            selectedFilm = selectedFilm,
            branch07DeviceProbe = branch07DeviceProbe,
            bindCamera = bindCamera,
            snapshotCapture = snapshotCapture,
            frameBufferRef = frameBufferRef,
            launchedByUiProbe = launchedByUiProbe,
            readDemo = readDemo,
            context = context,
            catalog = catalog,
            selectedFilmId = selectedFilmId,
            onFilmSelected = { selectedFilmId = it },
            onHandoff = onHandoff,
            haptic = haptic,
            cameraSession = session,
        )
    }
}
