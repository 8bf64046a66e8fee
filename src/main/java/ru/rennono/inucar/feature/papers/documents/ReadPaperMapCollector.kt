/*
 * Turns the repository's stream of an attachment's bytes into PaperRead states for Compose; every
 * emission, null bytes included, ends loading.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

private class ReadPaperMapCollector(
    private val downstream: FlowCollector<PaperRead>,
) : FlowCollector<ByteArray?> {
    override suspend fun emit(value: ByteArray?) {
        downstream.emit(PaperRead(value, loading = false))
    }
}

// The stored bytes of one attachment; loading until the first read, a new refresh reads again.
@Composable
internal fun readPaper(repository: PapersRepository, file: PaperAttachment?, refresh: Int = 0): PaperRead =
    remember(repository, file, refresh) {
        // Keyed on repository, file and refresh, so bumping refresh builds and collects a new
        // flow; before its first value, loading is true only when the file has a sha.
        flow { repository.attachment(file).collect(ReadPaperMapCollector(this)) }
    }.collectAsStateWithLifecycle(PaperRead(null, loading = file?.sha != null)).value
