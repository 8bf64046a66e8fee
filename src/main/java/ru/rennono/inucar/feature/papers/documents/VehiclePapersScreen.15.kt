/*
 * Shows one work-order row and builds its title. WorkOrderView loads the row's document through
 * readPaper, keyed by a local counter. It lays out the details, a PDF share button, an edit button
 * for manual rows and a document preview whose callback bumps the counter. orderTitle chooses its
 * text from the row's flags, and the share button uses that text.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.data.blobs.blobMime
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

@Composable
internal fun WorkOrderView(
    row: OrdersRow, repository: PapersRepository,
    isCurrent: () -> Boolean, onEdit: () -> Unit
) {
    ReadablePaperWindow()
    // Bumping this counter makes readPaper load the document again.
    var read by remember { mutableIntStateOf(0) }
    // The result carries both the bytes, which stay null until a load succeeds, and a loading flag
    // for the preview.
    val result = readPaper(repository, row.document, read)
    val bytes = result.bytes
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)
    ) {
        // With weights 0.4 and 1, the details get about 29% of the shared height (0.4/1.4).
        // Without a document, they take all of it.
        Column(
            Modifier.weight(.4f).verticalScroll(rememberScrollState())
        ) {
            row.details.dateAt(row.dateKey)?.let { Text(it.paperDate(), style = InUCarType.support) }
            row.details.textAt("note")?.takeIf(String::isNotBlank)?.let { Text(it) }
        }
        // The button stays hidden while the bytes are missing or when blobMime reports a type
        // other than PDF.
        if (bytes != null && blobMime(bytes) == "application/pdf")
            PaperPdfShareButton(bytes, orderTitle(row), isCurrent)
        if (row.manual) InUCarButton(
            stringResource(R.string.papers_edit), onEdit,
            style = InUCarButtonStyle.Text
        )
        if (row.document != null) PaperPreview(
            bytes = bytes,
            tapToView = true,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            loading = result.loading
        ) { read++ }
    }
}

/**
 * Signed rows join the non-blank studioName and number with " · ", so "A" and "12" give "A · 12"
 * and neither gives "". Manual or service rows use title. Other rows show the kind label, wrapped
 * with a non-blank covers.
 */
@Composable
internal fun orderTitle(row: OrdersRow): String =
    if (row.signed) listOfNotNull(row.details.textAt("studioName"), row.details.textAt("number"))
        .filter(String::isNotBlank).joinToString(" · ")
    else if (row.manual || row.service) row.details.textAt("title").orEmpty()
    else stringResource(warrantyKindLabel(row.details.textAt("kind")))
        .let { title ->
            row.details.textAt("covers")?.takeIf(String::isNotBlank)
                ?.let { stringResource(R.string.papers_warranty_title, title, it) }
                ?: title
        }
