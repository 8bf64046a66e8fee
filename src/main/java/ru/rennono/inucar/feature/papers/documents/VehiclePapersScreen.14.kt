/*
 * Renders a signed order's document by reading it through the repository and accepting it only as
 * a PDF, showing either a preview with a share action or a status state. A remembered counter keys
 * the read, so each retry increments it and restarts loading.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.data.blobs.blobMime
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

// Signed shelf order section: shows the order's signed document as a PDF preview
// or a loading, error or offline state, with a retry action.
@Composable
internal fun SignedShelfOrder(row: OrdersRow, repository: PapersRepository, isCurrent: () -> Boolean) {
    ReadablePaperWindow()
    var retry by remember { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        Text(stringResource(R.string.papers_orders_signed_language), style = InUCarType.support)
        // Changing the retry counter recreates the group and reloads the paper.
        key(retry) {
            val read = readPaper(repository, row.document)
            // Bytes that are present but not detected as a PDF are treated as missing here, though
            // `read.bytes` still tells them apart below.
            val bytes = read.bytes?.takeIf { blobMime(it) == "application/pdf" }
            // Loading is checked first and offers no retry. Otherwise non-PDF bytes give Error and
            // absent bytes give Offline, both with a retry that bumps the key.
            if (bytes == null) InUCarState(if (read.loading) InUCarStateKind.Loading else if (read.bytes != null) InUCarStateKind.Error else InUCarStateKind.Offline, stringResource(R.string.papers_orders_signed_wait), action = if (read.loading) null else InUCarStateAction(stringResource(R.string.papers_retry)) { retry++ })
            else PdfPreview(bytes, true, retry = { retry++ }, actions = { PaperPdfShareButton(bytes, orderTitle(row), isCurrent) })
        }
    }
}
