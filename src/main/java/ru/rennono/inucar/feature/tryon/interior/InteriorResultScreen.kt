/*
 * Shows an interior try-on result as one scrolling column: a before/after comparison, an expiry
 * caption, a PNG download button, an optional share section and a return button.
 * InteriorResultScreen decodes the frames on the IO dispatcher through produceState keyed on the
 * result, then shows a skeleton, an error state or InteriorComparison. InteriorDownload and
 * InteriorShare launch their work in the scope that rememberInteriorSessionScope returns for the
 * handle, so that work is not tied to the screen's own effects. InteriorShareControls keeps a
 * saveable share-sheet phase in step with the status from TryOnShareFlow, and opens the system
 * chooser only when that phase exposes a link.
 */
package ru.rennono.inucar.feature.tryon.interior

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.feature.tryon.TryOnApi
import ru.rennono.inucar.feature.tryon.TryOnBackground
import ru.rennono.inucar.feature.tryon.tryOnIdentifier
import ru.rennono.inucar.feature.tryon.TryOnShareFlow
import ru.rennono.inucar.feature.tryon.TryOnShareLink
import ru.rennono.inucar.feature.tryon.TryOnShareResult
import ru.rennono.inucar.feature.tryon.TryOnShareSheet
import ru.rennono.inucar.feature.tryon.TryOnShareSheetPhase
import ru.rennono.inucar.feature.tryon.TryOnShareStatus
import ru.rennono.inucar.feature.tryon.tryOnShareChooser
import ru.rennono.inucar.feature.tryon.tryOnShareStore
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarMediaSkeleton
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.InUCarWarmCanvas
import ru.rennono.inucar.ui.design.LocalInUCarIncreasedContrast
import java.io.ByteArrayOutputStream
import java.text.NumberFormat
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import java.util.UUID

/**
 * MIME type set on the create-document intent, which is used only below API 29.
 */
private const val InteriorPngMime = "image/png"

/** Interior try-on result with a before/after comparison, PNG download and sharing. */
@Composable
fun InteriorResultScreen(
    result: InteriorResult,
    handle: SessionHandle?,
    api: TryOnApi?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    fixtureShareLink: ((String) -> TryOnShareLink)? = null
) {
    val haptics = LocalHapticFeedback.current
    // The first configured locale sets the percent format of the comparison slider.
    val locale = LocalConfiguration.current.locales[0]
    val zoneId = ZoneId.systemDefault()
    // Recomputed only when expiresAt or the system zone changes. The zone is read again on every
    // recomposition, so a zone change shows up the next time the screen recomposes.
    val expiry = remember(result.expiresAt, zoneId) { interiorExpirationDate(result.expiresAt, zoneId) }
    val frames by produceState<InteriorFrames>(
        InteriorFrames.Loading,
        key1 = result
    ) {
        // produceState keeps its state object across key changes, so this reset stops a new result
        // from showing the old result's frames while it decodes.
        value = InteriorFrames.Loading
        value = try {
            withContext(Dispatchers.IO) { interiorFramesReady(result) }
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            InteriorFrames.Failed
        }
    }
    // System back goes to the same onBack as the return button.
    BackHandler(onBack = onBack)
    InUCarWarmCanvas(modifier.fillMaxSize().testTag("interior-result-root")) {
        Column(
            modifier = Modifier.widthIn(max = InUCarLayout.contentMaxWidth).fillMaxWidth()
                .align(Alignment.TopCenter)
                .verticalScroll(rememberScrollState()).padding(InUCarSpacing.pageInset),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.l)
        ) {
            InteriorHeading(stringResource(R.string.volna3_interior_result), true)
            when (val value = frames) {
                InteriorFrames.Loading -> {
                    // The skeleton uses the same 4:3 ratio as the comparison box, so the layout
                    // keeps its height when the frames arrive.
                    InUCarMediaSkeleton(Modifier.fillMaxWidth().aspectRatio(4f / 3f))
                    InUCarState(
                        InUCarStateKind.Loading,
                        stringResource(R.string.volna3_interior_loading_result)
                    )
                }
                InteriorFrames.Failed -> InUCarState(
                    InUCarStateKind.Error,
                    stringResource(R.string.volna2_render_share_result_error),
                    Modifier.testTag("interior-result-media-error")
                )
                is InteriorFrames.Ready -> InteriorComparison(value, locale)
            }
            InteriorCaption(
                stringResource(R.string.volna3_interior_expiration, expiry),
                Modifier.testTag("interior-result-expires")
            )
            // Download is shown even when handle is null, because InteriorDownload accepts a null
            // handle.
            InteriorDownload(result, handle)
            // Sharing is offered only for job ids that tryOnIdentifier accepts; other ids get
            // download and return only.
            if (tryOnIdentifier.matches(result.jobId)) {
                // Live sharing needs both a handle and an api. Without them, a fixtureShareLink
                // factory, if given, supplies a fixed link under the owner "fixture", with sharing
                // always current and a tap that does nothing.
                if (handle != null && api != null) {
                    InteriorShare(result.jobId, handle, api)
                } else fixtureShareLink?.let { create ->
                    val link = remember(result.jobId, create) { create(result.jobId) }
                    InteriorShareControls(
                        "fixture",
                        result.jobId,
                        TryOnShareStatus(link = link),
                        isCurrent = { true },
                        onShare = {}
                    )
                }
            }
            InUCarButton(
                stringResource(R.string.volna3_interior_return_kit),
                onClick = remember(haptics, onBack) {
                    {
                        haptics.performHapticFeedback(HapticFeedbackType.KeyboardTap)
                        onBack()
                    }
                },
                modifier = Modifier.testTag("interior-result-return-kit"),
                style = InUCarButtonStyle.Text
            )
        }
    }
}

@Composable
private fun InteriorComparison(ready: InteriorFrames.Ready, locale: Locale) {
    // Slider fraction from 0 to 1, kept across configuration changes. It starts at 0.5, so each
    // frame fills half the box.
    var value by rememberSaveable { mutableFloatStateOf(0.5f) }
    val shape = RoundedCornerShape(InUCarRadius.control)
    val sliderLabel = stringResource(R.string.volna3_interior_before_share)
    // Rebuilt only when the locale changes. With no fraction digits, 0.437 formats as "44%" in an
    // English locale.
    val percent = remember(locale) {
        NumberFormat.getPercentInstance(locale).apply { maximumFractionDigits = 0 }
    }
    // Text read by accessibility services as the slider's state.
    val state = percent.format(value)
    val border = InUCarPalette.entryBorder(LocalInUCarIncreasedContrast.current)
    InUCarCard(Modifier.fillMaxWidth().testTag("interior-result-compare")) {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    stringResource(R.string.volna3_interior_before),
                    Modifier.weight(1f),
                    style = InUCarType.heading
                )
                Text(
                    stringResource(R.string.volna3_interior_after),
                    Modifier.weight(1f),
                    style = InUCarType.heading,
                    textAlign = TextAlign.End
                )
            }
            Box(
                Modifier.fillMaxWidth().aspectRatio(4f / 3f)
                    .clip(shape)
                    .background(InUCarPalette.stage)
                    .border(1.dp, border, shape)
                    .clearAndSetSemantics { hideFromAccessibility() },
                contentAlignment = Alignment.TopStart
            ) {
                // The after frame is drawn first at full size. The before frame is drawn over it
                // and clipped, so only the after frame shows right of the boundary.
                Image(
                    bitmap = ready.after.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
                Image(
                    bitmap = ready.before.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize()
                        .drawWithContent {
                            // The "before" frame is shown only left of the slider position.
                            val boundary = size.width * value
                            clipRect(
                                left = 0f,
                                top = 0f,
                                right = boundary,
                                bottom = size.height,
                                clipOp = ClipOp.Intersect
                            ) { this@drawWithContent.drawContent() }
                            // The divider is drawn only strictly between the ends. At 0 or 1 it
                            // would sit on the box edge.
                            if (value > 0f && value < 1f) {
                                drawLine(
                                    color = InUCarPalette.gold,
                                    start = Offset(boundary, 0f),
                                    end = Offset(boundary, size.height),
                                    strokeWidth = 2.dp.toPx()
                                )
                            }
                        },
                    contentScale = ContentScale.Fit
                )
            }
            // Slider's default range is 0..1, the same fraction the clip multiplies by the width.
            Slider(
                value = value,
                onValueChange = { value = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = InUCarLayout.minimumTarget)
                    .testTag("interior-result-slider")
                    .semantics {
                        contentDescription = sliderLabel
                        stateDescription = state
                    }
            )
        }
    }
}

/** Re-encodes the decoded image as PNG so the source bytes are never passed through; null if it cannot be decoded or compressed. */
fun encodeInteriorResultPng(source: ByteArray): ByteArray? {
    // decodeByteArray gives null for bytes it cannot decode, and the function then returns null.
    val bitmap = BitmapFactory.decodeByteArray(source, 0, source.size) ?: return null
    return try {
        // compress reports failure as false. takeIf turns that into null so a partial stream is
        // never returned. PNG is lossless, so the quality value of 100 has no effect.
        ByteArrayOutputStream().use { output ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
                .takeIf { it }
                ?.let { output.toByteArray() }
        }
    } finally {
        // Recycled in finally, so pixel memory is freed on success, on a failed compress and on a
        // throw. The bitmap is not used after this point.
        bitmap.recycle()
    }
}

@Composable
private fun InteriorDownload(result: InteriorResult, handle: SessionHandle?) {
    val context = LocalContext.current
    // Coroutine scope for the write, obtained for the session handle.
    val scope = rememberInteriorSessionScope(handle)
    val haptics = LocalHapticFeedback.current
    // Download state starts over at Idle whenever a different result is shown.
    var state by remember(result) { mutableStateOf(DownloadState.Idle) }
    // Passes the picked document uri, or null on API 29 and up, to interiorDownloadOutcome on the
    // IO dispatcher, then stores the state it returns.
    fun launchWrite(uri: Uri?) {
        scope.launch {
            state = try {
                val outcome = withContext(Dispatchers.IO) {
                    interiorDownloadOutcome(result, handle, uri, context)
                }
                // Only Saved confirms. Every other outcome, including PrepareFailed, gives a
                // reject haptic.
                haptics.performHapticFeedback(
                    if (outcome == DownloadState.Saved) HapticFeedbackType.Confirm else HapticFeedbackType.Reject
                )
                outcome
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                haptics.performHapticFeedback(HapticFeedbackType.Reject)
                DownloadState.Failed
            }
        }
    }
    // If the picker is cancelled or returns no uri, state goes back to Idle so the button is
    // enabled again.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { opened ->
        val destination = opened.data?.data
        if (destination != null) launchWrite(destination) else state = DownloadState.Idle
    }
    val label = stringResource(
        if (state == DownloadState.Saving) R.string.volna3_interior_saving
        else R.string.volna3_interior_download
    )
    InUCarButton(
        label,
        onClick = {
            if (state != DownloadState.Saving && state != DownloadState.Saved) {
                state = DownloadState.Saving
                // Older platforms need the user to pick a destination document first.
                if (Build.VERSION.SDK_INT >= 29) launchWrite(null)
                else try {
                    launcher.launch(
                        Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = InteriorPngMime
                            // A random UUID in the suggested title keeps repeated downloads from
                            // suggesting the same file name.
                            putExtra(Intent.EXTRA_TITLE, "InUCar-${UUID.randomUUID()}.png")
                        }
                    )
                } catch (_: Exception) {
                    state = DownloadState.Failed
                    haptics.performHapticFeedback(HapticFeedbackType.Reject)
                }
            }
        },
        modifier = Modifier.testTag("interior-result-download")
            .semantics { liveRegion = LiveRegionMode.Polite },
        enabled = state != DownloadState.Saving && state != DownloadState.Saved
    )
    // Message below the button. Idle and Saving add nothing.
    when (state) {
        DownloadState.Saved -> Text(
            stringResource(R.string.volna3_interior_saved),
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            color = InUCarPalette.success,
            style = InUCarType.support
        )
        DownloadState.PrepareFailed -> InUCarState(
            InUCarStateKind.Error,
            stringResource(R.string.volna3_interior_prepare_result_error)
        )
        DownloadState.Failed -> InUCarState(
            InUCarStateKind.Error,
            stringResource(R.string.volna3_interior_save_result_error)
        )
        else -> Unit
    }
}

@Composable
private fun InteriorShare(jobId: String, handle: SessionHandle, api: TryOnApi) {
    val context = LocalContext.current
    // The account id is the owner. status, restore and start are all keyed by owner and job id.
    val owner = handle.accountId
    val scope = rememberInteriorSessionScope(handle)
    // The flow is rebuilt when api, scope or context changes. Its background callback hands share
    // requests to TryOnBackground.enqueueShare.
    val flow = remember(api, scope, context) {
        TryOnShareFlow(api, scope, tryOnShareStore(context), { TryOnBackground.enqueueShare(context, it) })
    }
    val status = flow.status(owner, jobId)
    // Restores the stored share state once for each flow, owner and job, but only while the
    // session lifetime is active.
    LaunchedEffect(flow, owner, jobId) { if (handle.lifetime.isActive) flow.restore(owner, jobId) }
    // Keeps polling while the share link is still being prepared.
    LaunchedEffect(flow, owner, jobId, status.waiting) {
        // Keyed on status.waiting, so polling stops when waiting turns false and starts again if
        // it turns true.
        if (!status.waiting) return@LaunchedEffect
        while (handle.lifetime.isActive) {
            // Polls every 15 seconds. The lifetime is checked both before each sleep and after it.
            delay(15_000L)
            if (handle.lifetime.isActive) flow.restore(owner, jobId)
        }
    }
    // Keyed so a change of owner or job gives the controls fresh remembered and saved state.
    key(owner, jobId) {
        InteriorShareControls(
            owner,
            jobId,
            status,
            isCurrent = { handle.lifetime.isActive },
            onShare = { flow.start(owner, jobId) },
            currentStatus = { flow.status(owner, jobId) }
        )
    }
}

@Composable
private fun InteriorShareControls(
    owner: String,
    jobId: String,
    status: TryOnShareStatus,
    isCurrent: () -> Boolean,
    onShare: () -> Unit,
    currentStatus: () -> TryOnShareStatus = { status }
) {
    val haptics = LocalHapticFeedback.current
    val title = stringResource(R.string.tryon_share)
    val extraSubject = stringResource(R.string.tryon_share_comparison)
    // The saver is rebuilt per owner and job. It saves the phase with owner and job id and
    // restores it through TryOnShareSheetPhase.restore with the same pair.
    val saver = remember(owner, jobId) {
        listSaver(save = { it.save(owner, jobId) }, restore = {
            TryOnShareSheetPhase.restore(it, owner, jobId)
        })
    }
    var phase by rememberSaveable(
        owner,
        jobId,
        stateSaver = saver
    ) { mutableStateOf(TryOnShareSheetPhase.Idle) }
    // Not saveable, and reset for each owner and job. It is set only when no chooser activity
    // exists.
    var chooserUnavailable by remember(owner, jobId) { mutableStateOf(false) }
    // Returning from the chooser resets the phase only if it is still Choosing, so a later phase
    // is not overwritten.
    val returned = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (phase == TryOnShareSheetPhase.Choosing) phase = TryOnShareSheetPhase.Idle
    }
    val current = isCurrent()
    // Runs again on any change of current, phase or status, so the phase is resolved against every
    // new status.
    LaunchedEffect(current, phase, status) {
        // Once the session is no longer active, the phase is forced to Idle. The sheet below is
        // also not composed.
        if (!current) {
            phase = TryOnShareSheetPhase.Idle
            return@LaunchedEffect
        }
        // Rejects once, when a requested share has an error, before resolve moves the phase on.
        if (phase == TryOnShareSheetPhase.Requested && status.error != null) {
            haptics.performHapticFeedback(HapticFeedbackType.Reject)
        }
        phase = phase.resolve(status)
        // With no visible link, or a link without an expiry, no timer is started.
        val visible = phase.visibleLink(status) ?: return@LaunchedEffect
        val expiresAt = visible.expiresAt ?: return@LaunchedEffect
        // expiresAt is parsed as an ISO-8601 instant.
        val expires = Instant.parse(expiresAt)
        // Re-resolves the phase once the visible link has expired.
        while (phase == TryOnShareSheetPhase.Visible) {
            val now = Instant.now()
            if (now < expires) {
                // Each wait is capped at one hour and is at least 1 ms. An expiry 3 hours away
                // sleeps 1 hour and checks again. One 200 ms away sleeps 200 ms.
                val wait = Duration.between(now, expires).coerceAtMost(Duration.ofHours(1))
                delay(wait.toMillis().coerceAtLeast(1L))
            } else {
                // After expiry, the phase is resolved again with the current time and the loop
                // ends.
                phase = phase.resolve(status, now)
                break
            }
        }
    }
    // When the chooser is unavailable, the status is shown with the tryon_share_failed error. Its
    // other fields stay as they are.
    val visibleStatus = if (chooserUnavailable) {
        status.copy(error = R.string.tryon_share_failed)
    } else status
    TryOnShareResult(
        state = visibleStatus,
        canShare = current && phase == TryOnShareSheetPhase.Idle,
        canCancel = phase == TryOnShareSheetPhase.Requested,
        onShare = {
            if (isCurrent() && !currentStatus().waiting && phase == TryOnShareSheetPhase.Idle) {
                haptics.performHapticFeedback(HapticFeedbackType.KeyboardTap)
                // Clears any earlier chooser failure before a new request.
                chooserUnavailable = false
                phase = TryOnShareSheetPhase.Requested
                // The controls are disabled from here, because the phase is Requested.
                onShare()
            }
        },
        onCancel = { phase = TryOnShareSheetPhase.Idle }
    )
    // An inactive session shows no share sheet.
    if (!current) return
    phase.visibleLink(status)?.let { link ->
        TryOnShareSheet(
            link = link,
            onChoose = {
                val offered = if (isCurrent()) phase.visibleLink(currentStatus()) else null
                if (offered == null) phase = TryOnShareSheetPhase.Idle
                else {
                    haptics.performHapticFeedback(HapticFeedbackType.KeyboardTap)
                    // Choosing is set before the launch so the result callback can return the
                    // phase to Idle.
                    phase = TryOnShareSheetPhase.Choosing
                    try {
                        returned.launch(tryOnShareChooser(title, extraSubject, offered))
                    } catch (_: ActivityNotFoundException) {
                        // No activity can handle the chooser. The phase goes back to Idle and the
                        // failure flag shows the share error.
                        phase = TryOnShareSheetPhase.Idle
                        chooserUnavailable = true
                    }
                }
            },
            onDismiss = {
                if (phase == TryOnShareSheetPhase.Visible) phase = TryOnShareSheetPhase.Idle
            }
        )
    }
}
