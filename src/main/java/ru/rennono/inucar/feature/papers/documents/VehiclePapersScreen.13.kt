/*
 * Shows one accident notice: its date, a note on signing language, and its PDF, which is loaded
 * from the local archive and shown as a loading, error or preview state. Loading runs inside
 * produceState and restarts whenever the archive, the notice or the retry counter changes; the
 * error state and the preview both bump that counter to retry.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import java.time.ZoneId
import java.util.concurrent.CancellationException
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

@Composable
internal fun AccidentNoticeView(
    notice: AccidentNotice,
    archive: LocalAccidentArchive,
    isCurrent: () -> Boolean,
) {
    ReadablePaperWindow()
    // The counter is only a restart key for the loader below. Each increment relaunches the load
    // with the same notice.
    var attempt by remember { mutableIntStateOf(0) }
    val pdf by produceState<Result<ByteArray>?>(null, archive, notice, attempt) {
        // The produced state keeps its last value across restarts, so it is cleared here to show
        // the loading state on a retry instead of the previous error.
        value = null
        // Cancellation is passed on; any other failure becomes an error result.
        try {
            // A null from the archive is turned into a failure, so it shows the same retryable
            // error as a thrown exception.
            value = Result.success(
                archive.pdf(notice, isCurrent)
                    ?: throw IllegalStateException("Required value was null.")
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            value = Result.failure(e)
        }
    }
    val bytes = pdf?.getOrNull()

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        // The date comes from the device's time zone, so an instant near midnight can show a
        // different day on devices in other zones.
        Text(
            (notice.occurredAt.atZone(ZoneId.systemDefault()).toLocalDate()).paperDate(),
            style = InUCarType.support,
        )
        Text(
            stringResource(R.string.papers_orders_signed_language),
            style = InUCarType.support,
        )
        // pdf is null while a load runs. bytes is null only when the load failed.
        when {
            pdf == null -> InUCarState(
                InUCarStateKind.Loading,
                stringResource(R.string.papers_loading),
            )
            bytes == null -> InUCarState(
                InUCarStateKind.Error,
                stringResource(R.string.papers_file_unavailable),
                action = InUCarStateAction(
                    stringResource(R.string.papers_retry),
                    onClick = { attempt += 1 },
                ),
            )
            else -> Box(Modifier.weight(1f).fillMaxWidth()) {
                PdfPreview(
                    bytes = bytes,
                    locked = true,
                    retry = { attempt += 1 },
                ) {
                    PaperPdfShareButton(
                        bytes,
                        stringResource(R.string.papers_accident_notice),
                        isCurrent,
                    )
                }
            }
        }
    }
}
