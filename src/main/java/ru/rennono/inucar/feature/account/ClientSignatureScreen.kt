/*
 * Renders the client signing flow as Compose UI. It draws whichever ClientSignStage the flow's
 * state currently holds and sends every user action back to ClientSignatureFlow: load, movePage,
 * reviewToEditor, edit, send, retrySave and backInside. The screen keeps no signing data of its
 * own. In review the client pages through the PDF, and the last-page action switches to the
 * editor. The editor collects a name, consent and strokes from SignaturePad, which stores each
 * point as a fraction of the pad size so drawings redraw at any pad size.
 */
package ru.rennono.inucar.feature.account

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.papers.documents.PdfPreview
import ru.rennono.inucar.feature.papers.documents.PdfPreviewLabels
import ru.rennono.inucar.feature.papers.documents.PdfPreviewPaging
import ru.rennono.inucar.feature.studiowork.team.studioRubles
import ru.rennono.inucar.ui.Loading
import ru.rennono.inucar.ui.UiError
import ru.rennono.inucar.ui.ErrorText
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

@Composable
fun ClientSignatureScreen(flow: ClientSignatureFlow, onClose: () -> Unit) {
    // Collects the stage only while the lifecycle is at least STARTED, and recomposes on each new
    // stage.
    val state by flow.state.collectAsStateWithLifecycle()
    // The flow gets the first chance to handle back through backInside(); onClose runs only when
    // that returns false. The system back and the top button share this lambda, so both behave the
    // same way.
    val back = { if (!flow.backInside()) onClose() }
    BackHandler(onBack = back)
    val review = state as? ClientSignStage.Review
    val editing = review != null && review.editor
    // Covers Review, in either page or editor mode, and Done showing a signed page. Their content
    // fills the leftover height with weight(1f), which needs a bounded height.
    val fixedPage = review != null || (state as? ClientSignStage.Done)?.page != null
    // The keyboard pads the page while naming; the fixed-page states never scroll.
    val scroll = when {
        // While naming, the column adds padding for the keyboard instead of scrolling; the editor
        // scrolls its own card.
        editing -> Modifier.imePadding()
        fixedPage -> Modifier
        else -> Modifier.verticalScroll(rememberScrollState())
    }
    // The width cap comes before fillMaxSize, so the page fills at most contentMaxWidth. Padding
    // is applied after the scroll modifier, so the inset scrolls with the content.
    Column(
        modifier = Modifier
            .widthIn(max = InUCarLayout.contentMaxWidth)
            .fillMaxSize()
            .then(scroll)
            .padding(InUCarSpacing.pageInset),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
    ) {
        // review!! is read only when editing is true, which already means review is non-null. The
        // button is disabled while the editor is sending and while the stage equals Saving().
        InUCarButton(
            if (editing) stringResource(R.string.back) else stringResource(R.string.profil_close),
            onClick = back,
            style = InUCarButtonStyle.Text,
            enabled = (!editing || !review!!.sending) && state != ClientSignStage.Saving(),
        )
        // Exactly one branch renders per stage. Removed shows an empty state with no action, while
        // Failed offers a reload through flow.load.
        when (val current = state) {
            ClientSignStage.Loading -> Loading(R.string.profil_client_loading)
            ClientSignStage.Removed -> InUCarState(
                InUCarStateKind.Empty,
                stringResource(R.string.profil_sign_unavailable),
            )
            is ClientSignStage.Failed -> InUCarState(
                InUCarStateKind.Error,
                stringResource(current.message),
                action = InUCarStateAction(stringResource(R.string.profil_sign_reload), flow::load),
            )
            is ClientSignStage.Review -> if (current.editor) {
                // Editor mode replaces the PDF. The stage's editor flag, not this screen, decides
                // which view appears.
                SignatureEditor(current, flow)
            } else {
                // Review passes onLastPage, so the final page's button leads to the signature
                // editor.
                ClientPdfPages(
                    bytes = current.document.bytes,
                    page = current.page,
                    count = current.count,
                    onPage = flow::movePage,
                    onLastPage = flow::reviewToEditor,
                )
            }
            is ClientSignStage.Saving -> if (current.error) {
                // A failed save shows the disk error plus a retry that calls flow.retrySave.
                // Otherwise a spinner shows while saving.
                ErrorText(UiError(R.string.profil_sign_disk))
                InUCarButton(stringResource(R.string.retry), flow::retrySave)
            } else {
                Loading(R.string.profil_sign_saving)
            }
            is ClientSignStage.Done -> {
                // A null page means the summary card. Any page index means the signed PDF is open
                // at that page.
                val signed = current.page
                if (signed == null) {
                    InUCarCard(Modifier.fillMaxWidth()) {
                        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                            Text(stringResource(R.string.profil_sign_done), style = InUCarType.title)
                            // The receipt line formats signedAt through moscowStamp and shows the
                            // signer name recorded in the receipt.
                            Text(
                                stringResource(
                                    R.string.profil_sign_receipt,
                                    moscowStamp(current.receipt.signedAt),
                                    current.receipt.signerName,
                                ),
                            )
                            Text(
                                stringResource(R.string.profil_sign_studio_has),
                                style = InUCarType.support,
                                color = InUCarPalette.secondaryText,
                            )
                        }
                    }
                    // Sends page index 0 to flow.movePage. The else branch below renders once the
                    // Done stage carries a non-null page.
                    InUCarButton(stringResource(R.string.profil_sign_open), { flow.movePage(0) })
                    // Finishing calls onClose directly, skipping backInside.
                    InUCarButton(stringResource(R.string.profil_contract_done), onClose, style = InUCarButtonStyle.Text)
                } else {
                    // No onLastPage is given here, so the signed PDF offers no action past its
                    // last page.
                    ClientPdfPages(
                        bytes = current.signedPdf,
                        page = signed,
                        count = current.count,
                        onPage = flow::movePage,
                    )
                }
            }
        }
    }
}

/**
 * Uses the ColumnScope receiver so the preview box can take the remaining height with weight(1f).
 * Paging state lives in the flow, and this function only forwards page changes.
 */
@Composable
private fun ColumnScope.ClientPdfPages(
    bytes: ByteArray,
    page: Int,
    count: Int,
    onPage: (Int) -> Unit,
    onLastPage: (() -> Unit)? = null,
) {
    // The counter restarts at 0 whenever the bytes change, because bytes is the remember key. Each
    // retry increments it, which changes the key below and discards the failed preview.
    val renderGeneration = remember(bytes) { mutableIntStateOf(0) }
    Text(stringResource(R.string.profil_client_naryad), style = InUCarType.title)
    Text(
        stringResource(R.string.profil_sign_original_language),
        style = InUCarType.label,
        color = InUCarPalette.secondaryText,
    )
    Box(Modifier.weight(1f).fillMaxWidth()) {
        // A new generation rebuilds the preview from scratch.
        key(bytes, renderGeneration.intValue) {
            // Page indexes are zero-based, while the label is one-based. For example, page 0 of
            // count 5 formats the next-label with 1 and 5.
            PdfPreview(
                bytes = bytes,
                locked = true,
                unavailable = R.string.profil_sign_bad_document,
                retry = { renderGeneration.intValue += 1 },
                labels = PdfPreviewLabels(
                    loading = R.string.profil_client_loading,
                    page = R.string.profil_sign_page,
                    retry = R.string.profil_sign_reload,
                ),
                paging = PdfPreviewPaging(
                    page = page,
                    onPage = onPage,
                    nextLabel = stringResource(R.string.profil_sign_next, page + 1, count),
                    lastPageLabel = stringResource(R.string.profil_sign_to_signature),
                    onLastPage = onLastPage,
                ),
            )
        }
    }
}

@Composable
private fun ColumnScope.SignatureEditor(review: ClientSignStage.Review, flow: ClientSignatureFlow) {
    val draft = review.draft
    // When sending or retryOnly is set, the name, consent, pad and clear controls freeze. The
    // submit button has its own check and stays usable in retryOnly.
    val controlsActive = !review.sending && !review.retryOnly
    BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
        // The cap is applied to the pad's width, and the 2:1 aspect ratio makes the height half of
        // that. For example, a 400dp maxHeight gives a 280dp width and 140dp height; a 600dp
        // maxHeight hits the 300dp limit.
        val padMax = minOf(300.dp, maxHeight * 0.7f)
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
        ) {
            // Only the card scrolls. Its weight keeps the pad and buttons pinned beneath it on
            // short screens or with the keyboard open.
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
            ) {
                InUCarCard(Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)) {
                        Text(stringResource(R.string.profil_sign_title), style = InUCarType.title)
                        Text(flow.orderNumber, style = InUCarType.heading)
                        Text(
                            studioRubles(flow.totalRubles),
                            style = InUCarType.dataMedium,
                            color = InUCarPalette.gold,
                        )
                        // Every keystroke goes through flow.edit as a copy of the draft, with the
                        // name cut to its first 1000 characters.
                        OutlinedTextField(
                            value = draft.name,
                            onValueChange = { value -> flow.edit { it.copy(name = value.take(1000)) } },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = controlsActive,
                            label = { Text(stringResource(R.string.profil_sign_name)) },
                            singleLine = true,
                            shape = RoundedCornerShape(InUCarRadius.control),
                            keyboardOptions = KeyboardOptions(
                                capitalization = KeyboardCapitalization.Words,
                                imeAction = ImeAction.Done,
                            ),
                        )
                        // The whole row is the toggle, with the Checkbox role, so tapping the text
                        // flips consent. The row is also at least minimumTarget tall.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = InUCarLayout.minimumTarget)
                                .toggleable(
                                    value = draft.accepted,
                                    enabled = controlsActive,
                                    role = Role.Checkbox,
                                    onValueChange = { checked -> flow.edit { it.copy(accepted = checked) } },
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
                        ) {
                            // A null onCheckedChange leaves the clicks to the row's toggleable, so
                            // there are no duplicate handlers.
                            Checkbox(
                                checked = draft.accepted,
                                onCheckedChange = null,
                                enabled = controlsActive,
                            )
                            Text(stringResource(R.string.profil_sign_consent))
                        }
                        Text(stringResource(R.string.profil_sign_studio_info))
                        // A draft error from the flow appears under the card's text only when it
                        // is non-null.
                        review.error?.let { ErrorText(UiError(it)) }
                    }
                }
            }
            Text(stringResource(R.string.profil_sign_pad))
            // Each finished stroke is appended to the draft together with the pad width in dp at
            // that moment. Later strokes overwrite that width, so it reflects the most recent
            // stroke.
            SignaturePad(
                strokes = draft.strokes,
                enabled = controlsActive,
                modifier = Modifier.widthIn(max = padMax),
            ) { stroke, width ->
                flow.edit { it.copy(strokes = it.strokes + listOf(stroke), padWidthDp = width) }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                verticalAlignment = Alignment.Top,
            ) {
                // Clearing removes the strokes only; the name and consent stay. The button is
                // disabled when there is nothing to clear.
                InUCarButton(
                    stringResource(R.string.profil_sign_clear),
                    onClick = { flow.edit { it.copy(strokes = emptyList()) } },
                    style = InUCarButtonStyle.Text,
                    enabled = controlsActive && draft.strokes.isNotEmpty(),
                )
                // The label picks sending first, then retryOnly, then submit. The enabled check
                // looks only at sending and a non-null validName, and does not check consent or
                // strokes.
                InUCarButton(
                    text = stringResource(
                        when {
                            review.sending -> R.string.swb_chat_sending
                            review.retryOnly -> R.string.retry
                            else -> R.string.profil_sign_submit
                        },
                    ),
                    onClick = flow::send,
                    modifier = Modifier.weight(1f),
                    enabled = !review.sending && draft.validName != null,
                )
            }
        }
    }
}

/** Captures strokes as points normalized to the pad size. */
@Composable
private fun SignaturePad(
    strokes: List<List<SignaturePoint>>,
    enabled: Boolean,
    modifier: Modifier,
    onStroke: (List<SignaturePoint>, Float) -> Unit,
) {
    // pointerInput restarts only when enabled changes. Reading through this updated state lets the
    // running gesture coroutine call the latest onStroke instead of the one captured at start.
    val commit by rememberUpdatedState(onStroke)
    // Holds the stroke being drawn right now. It is drawn on top of the committed strokes and is
    // never part of the draft until the drag ends.
    var active by remember { mutableStateOf(emptyList<SignaturePoint>()) }
    // The accessibility description changes once any stroke is committed.
    val description = stringResource(
        if (strokes.isEmpty()) R.string.profil_sign_pad else R.string.profil_sign_pad_drawn,
    )
    // The 2:1 ratio makes the height half the width. Clipping keeps lines inside the white area.
    // Each stroke draws as round-capped 2dp segments between consecutive points, so a one-point
    // stroke draws nothing.
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(2.0f)
            .background(Color.White)
            .clipToBounds()
            .semantics { contentDescription = description }
            .pointerInput(enabled) {
                // When disabled, the block returns without detecting gestures. A change in enabled
                // restarts the block because enabled is its key.
                if (!enabled) return@pointerInput
                // A drag starts a new stroke at its first point. On end, only strokes of two or
                // more points are committed; a cancel drops the stroke. Moves are consumed, and
                // after 4096 points further moves are ignored, but the stroke still commits on
                // release.
                detectDragGestures(
                    onDragStart = { start -> active = listOf(start.normalized(size)) },
                    onDragEnd = {
                        if (active.size > 1) commit(active, size.width.toDp().value)
                        active = emptyList()
                    },
                    onDragCancel = { active = emptyList() },
                    onDrag = { change, _ ->
                        change.consume()
                        if (active.size < 4096) {
                            // Each append builds a new list, so the state change triggers a
                            // redraw.
                            active = active + change.position.normalized(size)
                        }
                    },
                )
            },
    ) {
        (strokes + listOf(active)).forEach { stroke ->
            stroke.zipWithNext().forEach { (from, to) ->
                drawLine(
                    color = Color.Black,
                    start = from.pixel(this),
                    end = to.pixel(this),
                    strokeWidth = 2.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}

/**
 * Divides by the pad's pixel size and clamps to 0..1, so dragging past an edge pins the point to
 * that edge. For example, x=450 on a 300px pad gives 1.5, which clamps to 1.
 */
private fun Offset.normalized(size: IntSize): SignaturePoint =
    SignaturePoint(
        x = (x / size.width).coerceIn(0f, 1f),
        y = (y / size.height).coerceIn(0f, 1f),
    )

/**
 * Does the reverse of normalized using the current draw size, so saved strokes rescale when the
 * pad changes size. For example, x=0.5 on a 600px canvas lands at 300px.
 */
private fun SignaturePoint.pixel(scope: DrawScope): Offset = Offset(x = x * scope.size.width, y = y * scope.size.height)
