/*
 * Shows the archive screen. It loads the device archive through archiveReady, then shows either a
 * reload placeholder or a single card with live and trash entry counts. The trash size is computed
 * on the IO dispatcher in a produced state, keyed on the loaded archive and archiveRefresh, and is
 * passed down as State. Export can be started from the action bar or from the card's prepare
 * button, and both call onExport with the same imports fields and the loaded archive.
 */
package ru.rennono.inucar.feature.papers.stories

import android.content.Context
import android.os.Build
import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.papers.documents.PaperSection
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarSpacing

/**
 * Экран «Документы»: archive storage card with trash info.
 */
@Composable
fun StoriesScreen(
    imports: ArchiveImports,
    archiveRefresh: Long,
    onBack: () -> Unit,
    onFill: (Stories) -> Unit,
    onEdit: (Stories, String) -> Unit,
    onCreate: (Stories) -> Unit,
    onDraft: () -> Unit,
    onTrash: () -> Unit,
    onExport: (List<MaintenanceRecord>, List<FineRecord>, StorageQuota?, AndroidArchive?) -> Unit,
) {
    val context = LocalContext.current
    val storage = stringResource(R.string.papers_device_storage)
    // On Android 10 (API 29) and later the export button uses the download label, and on older
    // versions the copy label. Only the label differs, because onExport is called the same way in
    // both cases.
    val exportButton =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) R.string.papers_export_download
        else R.string.papers_export_copy
    // archiveReady returns an error text, a retry action and the loaded archive. The rest of the
    // screen treats a null read as not loaded, and this choice decides between the placeholder and
    // the content.
    val (errorText, retry, read) = archiveReady(R.string.papers_stories_title) { AndroidArchive(context).read() }
    // The state starts at null. The producer restarts whenever read or archiveRefresh changes, so
    // a refresh recomputes the size even when the archive object is the same. With no archive or
    // an empty trash, the value becomes null and the card shows only the count.
    val trashSize = produceState<Long?>(null, read, archiveRefresh) {
        // Every trash entry is measured, so the size shown covers the whole trash.
        value = read
            ?.trash
            ?.takeIf { it.isNotEmpty() }
            ?.let { entries ->
                withContext(Dispatchers.IO) {
                    // readTrashPathMap gets the storage label and the entry count. Each entry's
                    // path is looked up by its id with getOrNull, so an id with no path passes
                    // null to trashSizeBytes.
                    val paths = readTrashPathMap(storage, entries.size)
                    // Entries whose size comes back null are dropped before summing. For example,
                    // sizes 100, null and 250 give 350.
                    entries.mapNotNull { entry -> trashSizeBytes(entry, storage, paths.getOrNull(entry.id)) }.sum()
                }
            }
    }
    StoriesScaffold(
        title = R.string.papers_stories_title,
        onBack = onBack,
        actionBar = if (read == null) null else {
            {
                InUCarButton(stringResource(exportButton), {
                    onExport(imports.maintenance, imports.fines, imports.quota, read)
                })
            }
        },
        trashCount = read?.trash?.size ?: 0,
        onTrash = onTrash,
    ) { paddings ->
        if (read == null) {
            ReloadPlaceholder(errorText, retry, paddings)
        } else {
            Box(
                modifier = Modifier
                    .padding(paddings)
                    .fillMaxSize(),
                contentAlignment = Alignment.TopCenter,
            ) {
                LazyColumn(
                    contentPadding = PaddingValues(
                        horizontal = InUCarSpacing.M,
                        vertical = InUCarSpacing.S,
                    ),
                    verticalArrangement = Arrangement.spacedBy(InUCarSpacing.M),
                    modifier = Modifier
                        .widthIn(max = InUCarLayout.ListColumnMaxWidth)
                        .fillMaxSize(),
                ) {
                    // The fixed key "storage" keeps the card's item identity stable across
                    // recompositions.
                    item("storage") {
                        // trashSize is passed as State rather than as its value. When the IO
                        // computation finishes, only this card reads the new value and recomposes.
                        StoriesStorageCard(
                            read,
                            context,
                            { onExport(imports.maintenance, imports.fines, imports.quota, read) },
                            onDraft,
                            trashSize,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun StoriesStorageCard(
    read: StoriesLoad.Read,
    context: Context,
    onPrepare: () -> Unit,
    onDraft: () -> Unit,
    trashSizeState: State<Long?>,
) {
    val trashSize by trashSizeState
    InUCarCard {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.S)) {
            PaperSection(R.string.papers_archive)
            Text(
                stringResource(
                    R.string.papers_archive_on_device,
                    pluralStringResource(R.plurals.papers_archive_entries, read.live.size, read.live.size),
                )
            )
            // The value is copied into a local so the null check smart-casts it, which a delegated
            // property does not allow.
            val size = trashSize
            Text(
                // Without a known trash size only the entry count is shown
                if (size == null) {
                    stringResource(R.string.papers_archive_trash_count, read.trash.size)
                } else {
                    stringResource(
                        R.string.papers_archive_trash_size,
                        read.trash.size,
                        Formatter.formatFileSize(context, size),
                    )
                }
            )
            Text(stringResource(R.string.papers_archive_storage))
            // Prepare is disabled when both the live and trash lists are empty, so export cannot
            // start from an empty archive.
            InUCarButton(
                stringResource(R.string.papers_archive_prepare),
                onPrepare,
                style = InUCarButtonStyle.Text,
                enabled = read.live.isNotEmpty() || read.trash.isNotEmpty(),
            )
            // Draft stays enabled whatever the archive contains.
            InUCarButton(
                stringResource(R.string.papers_page_draft),
                onDraft,
                style = InUCarButtonStyle.Text,
            )
        }
    }
}
