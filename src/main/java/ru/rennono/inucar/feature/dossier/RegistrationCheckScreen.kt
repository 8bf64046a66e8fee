/*
 * Shows a vehicle's registration-check evidence in a report card and lets the user run a new check
 * in an embedded browser dialog, then save what the page shows into the archive.
 * RegistrationCheckReportCard reads the stored attachment once for each archive, job and VIN, and
 * renders both the stored result and the latest snapshot through RegistrationCheckEvidence.
 * RegistrationBrowser prepares a profile before creating the web view, starts it at the address,
 * keeps filling in the VIN while the page is ready, and captures a result on request. Its onSave
 * goes back to the card, which writes the result to the archive and replaces its local attachment.
 * Images are decoded off the main thread, and both dialogs use RegistrationCheckDialog, which
 * turns on the secure window flag.
 */
package ru.rennono.inucar.feature.dossier

import android.widget.FrameLayout
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.currentAppLanguage
import ru.rennono.inucar.ui.GarageDesignHeader
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.InUCarWarmCanvas

/**
 * The check button stays disabled until the stored attachment has been read, whether the read
 * worked or failed. Its label switches from start to repeat once a stored result exists.
 */
@Composable
fun RegistrationCheckReportCard(
    item: CheckItem, report: CheckRecord, archive: VehicleCheckArchive, showLinks: Boolean, useFixture: Boolean
) {
    // The VIN may be null. In that case nothing counts as verified, and the browser never opens
    // even if the button is shown.
    val vin = report.target.vin
    // The URL is rebuilt only when the target changes. A null URL hides the check button entirely.
    val url = remember(report.target) { registrationCheckUrl(report.target) }
    // Local state is reset whenever the archive, job or vehicle changes.
    key(archive, report.jobId, vin) {
        var attachment by remember { mutableStateOf<RegistrationCheckAttachment?>(null) }
        var readFailed by remember { mutableStateOf(false) }
        var loaded by remember { mutableStateOf(false) }
        var browserOpen by remember { mutableStateOf(false) }
        // The Unit key makes this run once per key block, so the read is repeated only when the
        // archive, job or VIN changes.
        LaunchedEffect(Unit) {
            try {
                attachment = archive.registrationCheckAttachment(report)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that leaving the composition is not reported as a
                // storage error. The kotlinx coroutine CancellationException is this same JVM
                // class.
                throw error
            } catch (_: Exception) {
                readFailed = true
            } finally {
                // This is set in finally so the button becomes usable after both success and
                // failure.
                loaded = true
            }
        }
        val result = attachment?.result
        // A null result makes the comparison false, so verification needs a stored result that
        // passes isVerifiedFor for this VIN.
        val verified = result?.isVerifiedFor(vin) == true

        OpenVehicleCheckCard(item, showLinks, verified) {
            if (readFailed) Text(
                stringResource(R.string.error_storage), color = InUCarPalette.warning, style = InUCarType.label
            )
            if (result != null) RegistrationCheckEvidence(result, vin, verified)
            // The latest snapshot is always shown as unverified, alongside any stored result.
            attachment?.latestSnapshot?.let { snapshot -> RegistrationCheckEvidence(snapshot, vin, false) }
            if (url != null && showLinks) InUCarButton(
                text = stringResource(
                    if (result == null) R.string.garage_check_gibdd_start else R.string.garage_check_gibdd_repeat
                ),
                onClick = { browserOpen = true },
                style = InUCarButtonStyle.Secondary,
                enabled = loaded
            )
        }

        // The dialog needs the flag, a URL and a non-null VIN, because the browser takes a
        // non-null VIN.
        if (browserOpen && url != null && vin != null) {
            RegistrationBrowser(
                address = url, vin = vin, useFixture = useFixture,
                onClose = { browserOpen = false },
                onSave = { saved ->
                    attachment = archive.saveRegistrationCheck(report, saved)
                    readFailed = false
                    browserOpen = false
                }
            )
        }
    }
}

@Composable
private fun RegistrationCheckEvidence(result: RegistrationCheckResult, vin: String?, verified: Boolean) {
    // When checkedDateAndTime yields null, the fallback text is shown instead of a date.
    val checkedAt = checkedDateAndTime(result.checkedAt, currentAppLanguage(), ZoneId.systemDefault())
        ?: stringResource(R.string.garage_check_no_date)
    // The label is chosen in priority order: verified, then a snapshot for this VIN, then legacy.
    // For example, an unverified result whose isSnapshotFor(vin) is true gets the snapshot label.
    val status = when {
        verified -> stringResource(R.string.garage_check_gibdd_checked, checkedAt)
        vin != null && result.isSnapshotFor(vin) -> stringResource(R.string.registration_check_snapshot, checkedAt)
        else -> stringResource(R.string.registration_check_legacy_result, checkedAt)
    }
    Text(
        status,
        color = if (verified) InUCarPalette.gold else InUCarPalette.warning, style = InUCarType.label
    )
    result.text?.let { Text(it, style = InUCarType.support) }
    // This is the preview decode target in pixels. At density 2.0, 224 dp gives 448 px.
    val preview = with(LocalDensity.current) { 224.dp.roundToPx() }
    val image = registrationImage(result, preview)
    // Nothing after the text is drawn while the image is decoding or when the result has no image.
    if (image == null) return
    val description = stringResource(R.string.garage_check_gibdd_screenshot)
    val openScreenshot = stringResource(R.string.garage_check_gibdd_show_screenshot)
    // This is keyed on the result, so a newly saved result starts with the full view closed.
    var full by remember(result) { mutableStateOf(false) }
    val previewModifier = Modifier
        .height(152.dp)
        .widthIn(max = 224.dp)
        .clip(RoundedCornerShape(InUCarRadius.small))
    Image(
        bitmap = image,
        contentDescription = description,
        modifier = previewModifier.clickable(
            role = Role.Button, onClickLabel = openScreenshot
        ) { full = true },
        contentScale = ContentScale.Fit
    )
    if (full) {
        RegistrationCheckDialog(onClose = { full = false }) {
            GarageDesignHeader(title = R.string.garage_check_gibdd_screenshot, onBack = { full = false })
            // The full-size image is decoded with no target. Until it is ready, the preview bitmap
            // is shown instead.
            val displayed = registrationImage(result, null) ?: image
            Image(
                bitmap = displayed, contentDescription = description,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentScale = ContentScale.Fit
            )
        }
    }
}

/**
 * produceState restarts the decode whenever the result or target size changes, and returns null
 * until decoding finishes.
 */
@Composable
private fun registrationImage(result: RegistrationCheckResult, targetPixels: Int?): ImageBitmap? =
    produceState<ImageBitmap?>(null, result, targetPixels) {
        // The value is cleared first so the image of a previous result is not shown while the new
        // one decodes.
        value = null
        value = withContext(Dispatchers.Default) {
            decodeRegistrationImage(result, targetPixels)
        }
    }.value

@Composable
private fun RegistrationBrowser(
    address: String,
    vin: String,
    useFixture: Boolean,
    onClose: () -> Unit,
    onSave: suspend (RegistrationCheckResult) -> Unit
) {
    val context = LocalContext.current
    // The asset is read only when useFixture is set, and it is read again only if the context
    // changes.
    val fixture = remember(context, useFixture) {
        if (!useFixture) null else {
            context.assets.open("registration-check.html").bufferedReader().use { it.readText() }
        }
    }
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    // Incrementing this counter resets the states keyed on it, reruns the profile effect and
    // re-keys the AndroidView. Together these build a fresh web view.
    var reload by remember { mutableIntStateOf(0) }
    var pageState by remember(reload) { mutableStateOf(RegistrationPageState.Loading) }
    var webView by remember(reload) { mutableStateOf<RegistrationWebView?>(null) }
    var profileReady by remember(reload) { mutableStateOf(false) }
    // saving and storageFailed are not keyed on reload, so they survive a retry. Retry clears
    // storageFailed itself.
    var saving by remember { mutableStateOf(false) }
    var storageFailed by remember { mutableStateOf(false) }
    // Dismissal is ignored while a save is running, so the dialog cannot close midway through.
    val close = { if (!saving) onClose() }
    // The profile is prepared before any web view exists. profileReady gates the AndroidView
    // below.
    LaunchedEffect(context, reload) {
        prepareRegistrationProfile(context)
        profileReady = true
    }
    // The page loads once a web view is set, and loads again for the new view after a reload.
    LaunchedEffect(webView, address) { webView?.start(address) }
    // Keep filling in the VIN while the page is ready and nothing is being saved.
    LaunchedEffect(webView, pageState, saving) {
        val current = webView
        if (current == null || pageState != RegistrationPageState.Ready || saving) return@LaunchedEffect
        // VIN filling repeats every 500 ms until the effect is cancelled. That happens when the
        // view, the page state or the saving flag changes.
        while (isActive) {
            current.fillVin()
            delay(500)
        }
    }

    RegistrationCheckDialog(onClose = close) {
        GarageDesignHeader(title = R.string.garage_check_registration, onBack = close)
        // Unavailable is set when creating the web view fails. The user then gets an external
        // browser instead.
        if (pageState == RegistrationPageState.Unavailable) {
            Text(
                stringResource(R.string.registration_check_webview_unavailable),
                color = InUCarPalette.warning, style = InUCarType.label
            )
            // Failures to open the external link are swallowed by runCatching.
            InUCarButton(
                text = stringResource(R.string.registration_check_open_browser),
                onClick = { runCatching { uriHandler.openUri("https://гибдд.рф/check/auto") } }
            )
        } else {
            Text(stringResource(R.string.garage_check_gibdd_hint), style = InUCarType.support)
            // key(reload) discards the old AndroidView so its factory runs again for a new web
            // view.
            if (profileReady) key(reload) {
                // When this view leaves composition, onRelease releases the web view child. Its
                // onReleased callback then clears the webView state.
                AndroidView(
                    factory = { viewContext ->
                        FrameLayout(viewContext).also { container ->
                            var created: RegistrationWebView? = null
                            // If construction or addView throws, any view already built is
                            // released and the page is marked unavailable.
                            try {
                                created = RegistrationWebView(
                                    context = viewContext, vin = vin, fixture = fixture,
                                    onExternalLink = { address ->
                                        runCatching { uriHandler.openUri(address) }
                                    },
                                    onState = { state -> pageState = state },
                                    onReleased = {
                                        webView = null
                                    }
                                )
                                created.markProfileUsed()
                                container.addView(
                                    created,
                                    FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.MATCH_PARENT
                                    )
                                )
                                // Publishing the view triggers both the start effect and the
                                // VIN-filling effect.
                                webView = created
                            } catch (_: Throwable) {
                                created?.release()
                                pageState = RegistrationPageState.Unavailable
                            }
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    onRelease = { container -> (container.getChildAt(0) as? RegistrationWebView)?.release() }
                )
            } else Spacer(Modifier.weight(1f))
        }
        // Only failed loads and renderer loss offer a retry, and the retry is disabled while a
        // save is running.
        if (pageState == RegistrationPageState.Failed || pageState == RegistrationPageState.RendererGone) {
            Text(
                stringResource(
                    if (pageState == RegistrationPageState.RendererGone) R.string.registration_check_renderer_error
                    else R.string.garage_check_gibdd_load_error
                ), color = InUCarPalette.warning, style = InUCarType.label
            )
            InUCarButton(
                stringResource(R.string.retry), onClick = {
                reload += 1
                storageFailed = false
            },
                style = InUCarButtonStyle.Text,
                enabled = !saving
            )
        }
        if (storageFailed) Text(
            stringResource(R.string.error_storage), color = InUCarPalette.warning, style = InUCarType.label
        )
        // No save button is offered in unavailable mode, since no web view exists there.
        if (pageState != RegistrationPageState.Unavailable) {
            InUCarButton(
                text = stringResource(R.string.registration_check_save_snapshot),
                onClick = {
                    val current = webView
                    if (current != null && !saving && pageState == RegistrationPageState.Ready) {
                        // saving is set before launching, which blocks double taps and pauses the
                        // VIN-filling loop.
                        saving = true
                        storageFailed = false
                        scope.launch {
                            try {
                                // A null capture ends quietly: nothing is saved, no error is
                                // shown, and finally still clears saving.
                                val result = current.captureResult() ?: return@launch
                                // On success, the card's onSave closes this dialog.
                                onSave(result)
                            } catch (error: CancellationException) {
                                throw error
                            } catch (_: Exception) {
                                storageFailed = true
                            } finally {
                                // Clearing saving in finally re-enables the buttons and restarts
                                // VIN filling if the dialog is still open.
                                saving = false
                            }
                        }
                    }
                },
                enabled = webView != null && pageState == RegistrationPageState.Ready && !saving
            )
        }
    }
}

/**
 * The dialog fills the screen because the platform default width is disabled. SecureOn sets
 * FLAG_SECURE on its window. Content is laid out in a column capped at the layout's maximum width
 * and centred horizontally.
 */
@Composable
private fun RegistrationCheckDialog(onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            securePolicy = SecureFlagPolicy.SecureOn
        )
    ) {
        InUCarWarmCanvas(Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                Column(
                    Modifier
                        .widthIn(max = InUCarLayout.contentMaxWidth)
                        .fillMaxSize()
                        .padding(InUCarSpacing.pageInset),
                    verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                    horizontalAlignment = Alignment.Start,
                    content = content
                )
            }
        }
    }
}
