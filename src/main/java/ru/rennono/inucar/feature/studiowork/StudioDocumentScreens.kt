/*
 * Compose screens for signing a studio work order and for previewing, printing and sharing its
 * PDF. StudioSignScreen shows a summary card and a terms card, then one or two SignaturePad fields
 * whose SignatureDrawing drafts and names feed either state.sign for local signing or
 * state.sendForSignature for remote signing. A saved toggle picks the mode, and only when
 * state.remoteSignAvailable. SignaturePad stores drag points as fractions of the pad size, and
 * studioSignatureCrop turns such points back into pixel bounds and a capped output scale.
 * StudioPdfPreview reads the file off the main thread, shows loading, error or PdfPreview with
 * print and share actions, and rereads the file on retry by bumping a counter.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.io.File
import java.text.NumberFormat
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.feature.papers.documents.PdfPreview
import ru.rennono.inucar.feature.papers.documents.PdfPreviewLabels
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.InUCarWarmCanvas
import ru.rennono.inucar.ui.design.inUCarBrandText

/**
 * Upper bound used by studioPdfZoom. The lower bound is fixed at 1, so the document can never be
 * shown smaller than its fitted size.
 */
private const val PDF_MAX_ZOOM = 4f

/**
 * onSaved runs after a successful local save, after a remote send that returned no link, or from
 * the link dialog. onCompany is offered when the studio has no company name. initiallyRemote seeds
 * the mode toggle only the first time it is stored for an order.
 */
@Composable
@Suppress("LongMethod")
fun StudioSignScreen(
    book: StudioBook,
    order: StudioOrder,
    state: StudioWorkspaceState,
    onSaved: () -> Unit,
    onCompany: () -> Unit,
    initiallyRemote: Boolean = false,
) {
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    // Recomputed only when the book or order instance changes. Its fingerprint keys the saved
    // names and the client draft, so a new fingerprint restores both default names and gives an
    // empty client pad.
    val edition = remember(book, order) { studioNaryadEdition(order, book) }
    val fingerprint = edition.fingerprint
    var remoteMode by rememberSaveable(order.id) { mutableStateOf(initiallyRemote) }
    // Both conditions are required. If remote signing becomes unavailable, the screen falls back
    // to local signing even while remoteMode is still true.
    val remote = state.remoteSignAvailable && remoteMode
    var showLink by rememberSaveable(order.id) { mutableStateOf(false) }
    // Read on every recomposition, so the link dialog below sees the request as it is after a send
    // completes.
    val request = state.signatureRequest(order.id)
    // Restarts whenever showLink changes. It asks the workspace to refresh only when no request is
    // cached for this order yet.
    LaunchedEffect(state, order.id, showLink) {
        if (showLink && state.signatureRequest(order.id) == null) {
            state.refreshSignatureRequest(order.id)
        }
    }
    var remoteSent by rememberSaveable { mutableStateOf(false) }
    val client = book.client(order.clientID)
    // Defaults to the client's name, then to the organization when the name is blank, and to empty
    // when the order has no known client.
    var clientName by rememberSaveable(fingerprint) {
        mutableStateOf(client?.name?.ifBlank { client.organization.orEmpty() }.orEmpty())
    }
    // Falls back to the company name when no signer is set.
    var signerName by rememberSaveable(fingerprint) {
        mutableStateOf(book.company.signer.ifBlank { book.company.name })
    }
    var termsExpanded by rememberSaveable { mutableStateOf(false) }
    // Set only by the full-order button when the company has no name. It is cleared only when a
    // new order id resets it.
    var companyMissing by rememberSaveable(order.id) { mutableStateOf(false) }
    val clientDraft = remember(fingerprint) { SignatureDrawing() }
    // Новый черновик подписи исполнителя для каждой редакции наряда.
    val providerDraft = remember(edition) { SignatureDrawing() }
    val car = book.car(order.carID)
    // Pads, name fields and save buttons are locked both when the workspace is read-only and while
    // any operation is running.
    val editable = state.editable && !state.busy
    val studioNamed = book.company.name.isNotBlank()
    val locale = LocalConfiguration.current.locales[0]
    // The line count is formatted for the device locale and is remembered only per count and
    // locale. A positive discount wraps it in the discount string with the amount from
    // context.rubles, e.g. 3 lines and 500 rubles off become one combined label. Zero or a
    // negative discount shows only the count.
    val linesText = remember(order.lines.size, locale) {
        NumberFormat.getIntegerInstance(locale).format(order.lines.size)
    }.let {
        if (order.discountRubles > 0) {
            stringResource(
                R.string.volna3_studio_pdf_discount,
                it,
                context.rubles(order.discountRubles),
            )
        } else {
            it
        }
    }
    // Taken on every recomposition, so the stamp under each pad tracks the current time whenever
    // the screen redraws.
    val time = Instant.now()
    // Remote mode labels the stamp as Moscow time via studioMoscowTime. Local mode uses
    // studioStamp.
    val stamp = if (remote) {
        stringResource(R.string.volna3_studio_pdf_moscow_time, studioMoscowTime(time))
    } else {
        studioStamp(time)
    }
    StudioOrderPage {
        // The chips appear only when remote signing is available. Haptic ticks fire only when a
        // tap actually changes the mode.
        if (state.remoteSignAvailable) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                FilterChip(
                    selected = !remote,
                    onClick = {
                        if (remote) {
                            haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
                        }
                        remoteMode = false
                    },
                    label = { Text(stringResource(R.string.sw_local_sign)) },
                    enabled = !state.busy,
                )
                FilterChip(
                    selected = remote,
                    onClick = {
                        if (!remote) {
                            haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
                        }
                        remoteMode = true
                    },
                    label = { Text(stringResource(R.string.sw_remote_sign)) },
                    enabled = !state.busy,
                )
            }
        }
        // Each summary row shows a dash for a missing customer or car, because
        // StudioSignSummaryRow replaces blank values.
        StudioCard {
            StudioSignSummaryRow(R.string.sw_executor, book.company.name)
            StudioSignSummaryRow(
                R.string.sw_customer,
                client?.name?.ifBlank { client.organization.orEmpty() }.orEmpty(),
            )
            StudioSignSummaryRow(R.string.sw_car, car?.summary.orEmpty())
            StudioSignSummaryRow(R.string.sw_works, linesText)
            StudioSignSummaryRow(R.string.sw_total, context.rubles(order.totalRubles), total = true)
            InUCarButton(
                text = stringResource(R.string.sw_full_naryad),
                onClick = {
                    haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                    when {
                        !studioNamed -> companyMissing = true
                        remote -> state.openRemoteNaryadPreview(
                            order,
                            StudioNaryadDraftProof(
                                signerName,
                                if (providerDraft.valid) providerDraft.png() else null,
                            ),
                        )
                        else -> state.openPdf(order, false)
                    }
                },
                style = InUCarButtonStyle.Text,
                enabled = !state.busy,
            )
            // Shown only while the flag is set and the name is still blank. Once a company name
            // exists it disappears without resetting the flag.
            if (companyMissing && !studioNamed) {
                InUCarState(
                    kind = InUCarStateKind.Empty,
                    title = stringResource(
                        R.string.volna3_studio_pdf_company_missing,
                        stringResource(R.string.volna3_studio_pdf_company_name),
                    ),
                    action = InUCarStateAction(
                        stringResource(R.string.sw_company),
                        onCompany,
                    ),
                )
            }
        }
        StudioCard {
            InUCarButton(
                text = stringResource(R.string.sw_terms),
                onClick = {
                    haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                    termsExpanded = !termsExpanded
                },
                style = InUCarButtonStyle.Text,
            )
            Text(
                stringResource(R.string.volna3_studio_pdf_company_terms),
                color = InUCarPalette.secondaryText,
                style = InUCarType.support,
            )
            // Blank or whitespace-only terms show a placeholder instead of an empty text.
            if (termsExpanded) {
                Text(
                    book.company.terms.trim().ifEmpty { stringResource(R.string.sw_empty_terms) },
                    color = InUCarPalette.secondaryText,
                    style = InUCarType.support,
                )
            }
        }
        // The client pad exists only in local mode. In remote mode only the provider signs on this
        // screen.
        if (!remote) {
            SignaturePad(
                label = R.string.volna3_studio_pdf_client_signature,
                pad = clientDraft,
                name = clientName,
                onName = { clientName = it.take(120) },
                enabled = editable,
                stamp = stamp,
            )
        }
        SignaturePad(
            label = R.string.volna3_studio_pdf_provider_signature,
            pad = providerDraft,
            name = signerName,
            onName = { signerName = it.take(120) },
            enabled = editable,
            stamp = stamp,
        )
        if (remote) {
            val signed = book.signatureState(order) == StudioSignatureState.Signed
            // A signed order counts as already signed remotely only when the client's app
            // signature is present as well.
            val alreadySigned = signed && book.clientAppSignature(order) != null
            // Remote sending is offered only when the workspace storage mode is exactly "server".
            val serverStorage = state.storageMode == "server"
            Text(
                stringResource(R.string.sw_remote_sign_hint),
                color = InUCarPalette.secondaryText,
                style = InUCarType.support,
            )
            // Only one notice shows, in this priority: storage not on server, then already signed
            // from the app, then an existing local signature that a remote one would replace.
            val notice: Int? = when {
                !serverStorage -> R.string.sw_remote_sign_storage
                alreadySigned -> R.string.sw_remote_sign_already_signed
                signed -> R.string.sw_remote_sign_replaces_local
                else -> null
            }
            if (notice != null) {
                Text(
                    inUCarBrandText(stringResource(notice)),
                    color = InUCarPalette.secondaryText,
                )
            }
            if (serverStorage && !alreadySigned) {
                // Enabled only with a valid provider drawing and a signer name that
                // studioSignerName accepts, so png() is taken from a finished drawing.
                InUCarButton(
                    text = stringResource(R.string.sw_remote_sign_send),
                    onClick = {
                        state.sendForSignature(
                            order.id,
                            edition,
                            signerName,
                            providerDraft.png(),
                        ) {
                            haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                            remoteSent = true
                            // Runs after the send succeeds. A returned sign link opens the link
                            // dialog, otherwise the screen closes through onSaved.
                            if (state.signatureRequest(order.id)?.signLink != null) {
                                showLink = true
                            } else {
                                onSaved()
                            }
                        }
                    },
                    enabled = editable && providerDraft.valid && studioSignerName(signerName) != null,
                )
            }
            if (state.busy) {
                InUCarState(
                    kind = InUCarStateKind.Loading,
                    title = stringResource(R.string.sw_remote_sign_preparing),
                )
            }
            // The upgrade hint stays visible until a remote send has succeeded.
            if (!remoteSent) {
                Text(
                    inUCarBrandText(stringResource(R.string.sw_remote_sign_upgrade)),
                    style = InUCarType.label,
                )
            }
        } else {
            // Both roles are saved together with the fingerprint of the edition they signed. The
            // button needs both drawings valid, so neither png() call runs on an empty pad.
            InUCarButton(
                text = stringResource(R.string.sw_save_signatures),
                onClick = {
                    state.sign(
                        order,
                        fingerprint,
                        mapOf(
                            StudioSignerRole.client to clientName,
                            StudioSignerRole.studio to signerName,
                        ),
                        mapOf(
                            StudioSignerRole.client to clientDraft.png(),
                            StudioSignerRole.studio to providerDraft.png(),
                        ),
                    ) {
                        haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                        onSaved()
                    }
                },
                enabled = editable && clientDraft.valid && providerDraft.valid,
            )
        }
        // Remote mode shows its own preparing state above, so this loading state applies only to
        // local signing.
        if (!remote && state.busy) {
            InUCarState(
                kind = InUCarStateKind.Loading,
                title = stringResource(R.string.volna3_studio_pdf_loading),
            )
        }
    }
    // Drawn outside the page and only when both the flag is set and the request holds a link.
    if (showLink && request?.signLink != null) {
        StudioSignatureLinkDialog(order, request.signLink.orEmpty(), state, onSaved)
    }
}

/**
 * A font scale at or above InUCarLayout.verticalFontScale stacks the label over the value instead
 * of splitting the row into two equal columns. The total row uses stronger styles for both texts,
 * and every row ends with a divider.
 */
@Composable
private fun StudioSignSummaryRow(label: Int, value: String, total: Boolean = false) {
    val large = LocalDensity.current.fontScale >= InUCarLayout.verticalFontScale
    val labelText = stringResource(label)
    val valueText = inUCarBrandText(value.ifBlank { "—" })
    val valueStyle = if (total) {
        InUCarType.dataMedium
    } else {
        InUCarType.body
    }
    val valueColor = if (total) {
        InUCarPalette.primaryText
    } else {
        InUCarPalette.secondaryText
    }
    if (large) {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
            Text(labelText, style = InUCarType.heading)
            Text(valueText, color = valueColor, style = valueStyle)
        }
    } else {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m)) {
            Text(
                labelText,
                Modifier.weight(1f),
                style = if (total) InUCarType.heading else InUCarType.body,
            )
            Text(valueText, Modifier.weight(1f), color = valueColor, style = valueStyle)
        }
    }
    HorizontalDivider(color = InUCarPalette.separator)
}

/**
 * Points are fractions of the pad size and the list must not be empty, because minOf and maxOf
 * throw on an empty list. The bounds get an 8 px margin on each side, and the scale is at most 3
 * and keeps the longer side within 900. Example: a 300x160 pad with x from 0.1 to 0.5 and y from
 * 0.25 to 0.75 gives left 22, top 32, width 136 and height 96. The scale is min(3, 6.6) = 3, so
 * the output is 408x288.
 */
internal fun studioSignatureCrop(
    points: List<Offset>,
    padWidth: Float,
    padHeight: Float,
): StudioSignatureCrop {
    val left = points.minOf { it.x } * padWidth - 8f
    val top = points.minOf { it.y } * padHeight - 8f
    val width = points.maxOf { it.x } * padWidth + 8f - left
    val height = points.maxOf { it.y } * padHeight + 8f - top
    val scale = min(3f, 900f / max(width, height))
    return StudioSignatureCrop(
        ceil(width * scale).toInt().coerceAtMost(900),
        ceil(height * scale).toInt().coerceAtMost(900),
        scale,
        Size(padWidth, padHeight),
        Offset(left, top),
    )
}

/**
 * The SignatureDrawing is owned by the caller, and this pad only feeds it drag events and redraws
 * its strokes. The name field, the optional stamp and the clear button sit under the drawing area.
 */
@Composable
fun SignaturePad(
    label: Int,
    pad: SignatureDrawing,
    name: String,
    onName: (String) -> Unit,
    enabled: Boolean,
    stamp: String? = null,
) {
    val haptics = LocalHapticFeedback.current
    val title = stringResource(label)
    StudioCard {
        Text(
            title,
            modifier = Modifier.semantics { heading() },
            style = InUCarType.heading,
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp)
                .clip(RoundedCornerShape(InUCarRadius.control))
                .background(InUCarPalette.primaryText),
            contentAlignment = Alignment.Center,
        ) {
            // The prompt is hidden as soon as a stroke is in progress, not only after it finishes.
            if (pad.strokes.isEmpty() && pad.active.isEmpty()) {
                Text(
                    stringResource(R.string.sw_draw_signature),
                    Modifier.padding(horizontal = InUCarSpacing.m),
                    color = InUCarPalette.onAccent.copy(alpha = 0.72f),
                    style = InUCarType.support,
                )
            }
            Canvas(
                Modifier
                    .matchParentSize()
                    .semantics {
                        contentDescription = title
                        if (!enabled) disabled()
                    }
                    .pointerInput(pad, enabled) {
                        detectDragGestures(
                            onDragStart = { point ->
                                if (enabled) {
                                    // Positions are divided by the pad size in pixels to give
                                    // fractions. This keeps the strokes valid if the pad is later
                                    // drawn at a different size.
                                    pad.begin(
                                        androidx.compose.ui.geometry.Offset(
                                            point.x / size.width,
                                            point.y / size.height,
                                        ),
                                    )
                                }
                            },
                            onDrag = { change, _ ->
                                if (enabled) {
                                    pad.move(
                                        androidx.compose.ui.geometry.Offset(
                                            change.position.x / size.width,
                                            change.position.y / size.height,
                                        ),
                                    )
                                    // Consuming the change marks the drag handled, so parent
                                    // gesture handlers do not also react to it.
                                    change.consume()
                                }
                            },
                            onDragEnd = { if (enabled) pad.finish() },
                            onDragCancel = { if (enabled) pad.cancel() },
                        )
                    },
            ) {
                // Точки штрихов хранятся в долях размера поля.
                (pad.strokes + listOf(pad.active)).filter { it.isNotEmpty() }.forEach { stroke ->
                    val first = stroke.first().let {
                        Offset(it.x * size.width, it.y * size.height)
                    }
                    // A single-point stroke (a tap) is drawn as a dot of 1.5 dp radius, because a
                    // path with one point would draw nothing.
                    if (stroke.size == 1) {
                        drawCircle(InUCarPalette.onAccent, 1.5.dp.toPx(), first)
                    } else {
                        val path = Path().apply {
                            moveTo(first.x, first.y)
                            val points = stroke.drop(1)
                            points.forEach { point ->
                                val offset = Offset(point.x * size.width, point.y * size.height)
                                lineTo(offset.x, offset.y)
                            }
                        }
                        drawPath(
                            path,
                            InUCarPalette.onAccent,
                            style = Stroke(
                                width = 2.5.dp.toPx(),
                                cap = StrokeCap.Round,
                                join = StrokeJoin.Round,
                            ),
                        )
                    }
                }
            }
        }
        StudioField(name, onName, R.string.sw_name, enabled = enabled)
        if (stamp != null) {
            Text(
                stamp,
                color = InUCarPalette.secondaryText,
                style = InUCarType.support,
            )
        }
        InUCarButton(
            stringResource(R.string.sw_clear_sign),
            {
                haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                pad.clear()
            },
            style = InUCarButtonStyle.Text,
            enabled = enabled && pad.strokes.isNotEmpty(),
        )
    }
}

/**
 * A factor that is NaN, infinite, zero or negative leaves the zoom unchanged. Otherwise the
 * product is clamped to 1..PDF_MAX_ZOOM. Example: 3 times 2 gives 6 and becomes 4, and 2 times 0.2
 * gives 0.4 and becomes 1.
 */
fun studioPdfZoom(current: Float, factor: Float): Float =
    if (factor.isFinite() && factor > 0f) {
        (current * factor).coerceIn(1f, PDF_MAX_ZOOM)
    } else {
        current
    }

/**
 * result is null while loading, a failure when the read fails, and the bytes on success. The three
 * branches below follow these cases.
 */
@Composable
fun StudioPdfPreview(file: File) {
    val haptics = LocalHapticFeedback.current
    // Keyed on file, so a new file starts counting from zero. Each retry increments it and
    // restarts the read.
    var reloads by remember(file) { mutableIntStateOf(0) }
    val result by produceState<Result<ByteArray>?>(null, file, reloads) {
        // Cleared first so a retry shows the loading state again instead of the previous error or
        // document.
        value = null
        // The read runs on the IO dispatcher. A failure other than cancellation becomes a failed
        // Result.
        value = studioPdfRead { withContext(Dispatchers.IO) { file.readBytes() } }
    }
    val bytes = result?.getOrNull()
    val retry = {
        haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
        reloads += 1
    }
    InUCarWarmCanvas(Modifier.fillMaxSize()) {
        if (result == null) {
            InUCarState(
                kind = InUCarStateKind.Loading,
                title = stringResource(R.string.volna3_studio_pdf_loading),
                modifier = Modifier.padding(InUCarSpacing.l),
            )
        } else if (bytes == null) {
            InUCarState(
                kind = InUCarStateKind.Error,
                title = stringResource(R.string.sw_pdf_preview_error),
                modifier = Modifier.padding(InUCarSpacing.l),
                action = InUCarStateAction(
                    stringResource(R.string.volna3_studio_pdf_retry),
                    retry,
                ),
            )
        } else {
            // The key changes on every retry, so PdfPreview is rebuilt with fresh internal state
            // rather than keeping its old render.
            key(file, reloads) {
                PdfPreview(
                    bytes,
                    false,
                    R.string.sw_pdf_preview_error,
                    retry,
                    PdfPreviewLabels(R.string.volna3_studio_pdf_loading),
                ) {
                    // Print and share actions are supplied as content to PdfPreview.
                    StudioPdfActions(file)
                }
            }
        }
    }
}

/**
 * Either action that throws records an error message, and a later success clears it. The message
 * is keyed to the file, so opening another file starts without one.
 */
@Composable
private fun StudioPdfActions(file: File) {
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    val language = AppLanguage.forConfiguration(LocalConfiguration.current)
    var error by remember(file) { mutableStateOf<Int?>(null) }
    FlowRow(
        modifier = Modifier.padding(horizontal = InUCarSpacing.l, vertical = InUCarSpacing.s),
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
    ) {
        InUCarButton(
            text = stringResource(R.string.sw_document_print),
            onClick = {
                haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                error = if (runCatching { context.printStudioPdf(file) }.isFailure) {
                    R.string.sw_document_print_error
                } else {
                    null
                }
            },
            style = InUCarButtonStyle.Text,
        )
        InUCarButton(
            text = stringResource(R.string.sw_document_send),
            onClick = {
                haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                error = if (runCatching { context.sharePdf(file) }.isFailure) {
                    R.string.sw_share_error
                } else {
                    null
                }
            },
            style = InUCarButtonStyle.Text,
        )
    }
    // Any app language other than Russian gets a note under the actions.
    if (language != AppLanguage.Russian) {
        Text(
            stringResource(R.string.volna3_studio_pdf_russian),
            Modifier.padding(horizontal = InUCarSpacing.l, vertical = InUCarSpacing.xs),
            color = InUCarPalette.secondaryText,
            style = InUCarType.support,
        )
    }
    error?.let { message ->
        InUCarState(
            kind = InUCarStateKind.Error,
            title = stringResource(message),
            modifier = Modifier.padding(horizontal = InUCarSpacing.l),
        )
    }
}

// Отмену корутины пробрасывает дальше, прочие сбои чтения отдаёт как Result.
private suspend inline fun <T> studioPdfRead(read: () -> T): Result<T> =
    try {
        // read is inlined into this suspend function, so the caller's lambda may call withContext.
        Result.success(read())
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that produceState can stop a read when the file or reload
        // count changes. It is not shown as a read error.
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
