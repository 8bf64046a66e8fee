/*
 * Lets the user share a generated PDF, save it through the system create-document picker, or view
 * it either as rendered pages or as searchable per-page text. rememberEuroPdfSave holds the save
 * flow's state and returns an EuroPdfSave, which EuroPdfActions reads for its busy flag and export
 * check before starting a save or a share. A save runs in two steps. saveEuroPdf runs first with
 * the bytes and the picker launcher, and the picker's result callback then hands the chosen uri to
 * finishEuroPdfWrite. EuroPdfPreview switches between PdfPreview and EuroPdfTextPages, which
 * filters pages through matchingEuroPdfPages.
 */
package ru.rennono.inucar.feature.europrotocol

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import java.io.File
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.papers.documents.PdfPreview
import ru.rennono.inucar.feature.papers.documents.PdfPreviewLabels
import ru.rennono.inucar.feature.papers.documents.ReadablePaperWindow
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarWarmCanvas

/** Stages a PDF and lets the user pick where to save it through the system document picker. */
@Composable
internal fun rememberEuroPdfSave(
    directory: File,
    isCurrent: () -> Boolean,
    canExport: (ByteArray) -> Boolean,
    error: (Int) -> Unit
): EuroPdfSave {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on directory, so a different directory gets a fresh EuroStagedExport, while
    // recompositions with the same directory reuse one instance across both save steps.
    val pendingExport = remember(directory) { EuroStagedExport(directory) }
    // Both lambdas below read through this holder, so they always call the caller's newest
    // canExport even when a recomposition passes a new lambda.
    val currentCanExport = rememberUpdatedState(canExport)
    // Non-null while a picker request is outstanding. It is saveable because the picker result can
    // arrive after the activity is recreated, and the callback needs the file name then.
    val pendingExportFileName = rememberSaveable { mutableStateOf<String?>(null) }
    val exportBusy = remember { mutableStateOf(false) }
    val createPdf = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf")
    ) { uri ->
        val fileName = pendingExportFileName.value ?: return@rememberLauncherForActivityResult
        // Cleared before the write coroutine starts, so a second result for the same request is
        // dropped and the busy flag can fall back once finishEuroPdfWrite has finished with
        // exportBusy.
        pendingExportFileName.value = null
        scope.launch {
            finishEuroPdfWrite(isCurrent, error, exportBusy, uri, pendingExport, fileName, context)
        }
    }
    // The save counts as busy from the moment a picker request is pending until the write has
    // finished, and EuroPdfActions disables its buttons for that whole time.
    return EuroPdfSave(directory, pendingExportFileName.value != null || exportBusy.value, {
        currentCanExport.value(it)
    }) { bytes, fileName ->
        if (pendingExportFileName.value == null && !exportBusy.value && currentCanExport.value(bytes)) {
            scope.launch {
                saveEuroPdf(bytes, createPdf, fileName, error, exportBusy, pendingExport, currentCanExport, pendingExportFileName)
            }
        }
    }
}

@Composable
internal fun EuroPdfActions(
    bytes: ByteArray,
    title: Int,
    share: Int,
    enabled: Boolean,
    save: EuroPdfSave,
    error: (Int) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The title text plus an extension is the suggested name. A title string "Protocol" gives
    // "Protocol.pdf" for both share and save.
    val fileName = stringResource(title) + ".pdf"
    val haptics = LocalHapticFeedback.current
    val sharing = remember { mutableStateOf(false) }
    // Either action in flight disables both buttons, so a share and a save never run at the same
    // time from this row.
    val actionEnabled = enabled && !sharing.value && !save.busy
    InUCarButton(stringResource(share), {
        // Share is the only button that checks canExport here. The save button leaves that check
        // to save.launch.
        if (save.canExport(bytes)) {
            haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
            scope.launch {
                exportEuroPdf(fileName, save, bytes, context, error, sharing)
            }
        }
    }, enabled = actionEnabled)
    InUCarButton(stringResource(R.string.europrotocol_save_file), {
        haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
        save.launch(bytes, fileName)
    }, style = InUCarButtonStyle.Secondary, enabled = actionEnabled)
}

@Composable
internal fun EuroPdfPreview(
    pdf: EuroGeneratedPdf,
    modifier: Modifier,
    close: () -> Unit
) {
    // Keys all state below on the byte array. Array equality is by identity, so a newly generated
    // PDF resets the text toggle, the query and the render retry counter.
    key(pdf.bytes) {
        var textVisible by rememberSaveable { mutableStateOf(false) }
        val textStateHolder = rememberSaveableStateHolder()
        var pageTextQuery by remember { mutableStateOf("") }
        // Back first leaves the text view and returns to the rendered pages. Only a back press
        // from the rendered view calls close.
        BackHandler {
            if (textVisible) textVisible = false else close()
        }
        ReadablePaperWindow()
        InUCarWarmCanvas(modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().imePadding().padding(InUCarSpacing.s), Arrangement.spacedBy(InUCarSpacing.s), Alignment.CenterHorizontally) {
                FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                    EuroTextAction(R.string.europrotocol_close, action = close)
                    EuroTextAction(
                        if (textVisible) R.string.europrotocol_preview else R.string.europrotocol_scan_title,
                        action = { textVisible = !textVisible }
                    )
                }
                Column(
                    Modifier
                        .weight(1f)
                        .widthIn(max = InUCarLayout.contentMaxWidth)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Keeps separate saveable state for the text mode and the page mode, so
                    // toggling back restores each mode's own state instead of sharing one slot.
                    textStateHolder.SaveableStateProvider(textVisible) {
                        if (textVisible) {
                            EuroPdfTextPages(
                                pdf.pageText,
                                pageTextQuery,
                                { pageTextQuery = it },
                                Modifier.fillMaxSize()
                            )
                        } else {
                            // Plain remember inside the provider, so this counter starts again at
                            // 0 each time the page mode is re-entered.
                            var renderVersion by remember { mutableIntStateOf(0) }
                            // When the callback passed to PdfPreview increments renderVersion,
                            // this key throws away the old PdfPreview and builds a fresh one.
                            key(renderVersion) {
                                PdfPreview(
                                    pdf.bytes,
                                    false,
                                    R.string.europrotocol_archive_unavailable,
                                    { renderVersion++ },
                                    PdfPreviewLabels(
                                        R.string.europrotocol_b_loading,
                                        R.string.europrotocol_pdf_page
                                    ),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun EuroPdfTextPages(
    pages: List<String>,
    query: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier
) {
    // An empty list also passes this check, because all is true for no elements. Either case shows
    // the empty state without the search field.
    if (pages.all { it.isBlank() }) {
        InUCarState(
            InUCarStateKind.Empty,
            stringResource(R.string.europrotocol_pdf_text_empty),
            modifier
        )
        return
    }
    // Recomputed only when the pages or the query change, not on every recomposition.
    val indices = remember(pages, query) { matchingEuroPdfPages(pages, query) }
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
        horizontalAlignment = Alignment.Start
    ) {
        EuroInput(R.string.service_search, query) { onQueryChange(it) }
        if (indices.isEmpty()) {
            InUCarState(
                InUCarStateKind.Empty,
                stringResource(R.string.service_search_empty)
            )
        } else {
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                // Rows are keyed by the original page index rather than the list position, so a
                // page keeps its item identity as the filter adds or drops other pages.
                items(indices.size, key = { indices[it] }) { position ->
                    EuroPdfPageItem(indices, pages, position)
                }
            }
        }
    }
}
