/*
 * Builds a named attachment. The sha is kept only when the record maps the name to a value
 * matching blobShaFormat.
 */
package ru.rennono.inucar.feature.papers.documents

import ru.rennono.inucar.data.blobs.blobShaFormat
import ru.rennono.inucar.data.sync.SyncRecord

data class PaperAttachment(val name: String, val sha: String?)

/**
 * A null name returns null, and a null record gives a null sha.
 */
fun SyncRecord?.attachment(name: String?) = name?.let { PaperAttachment(it, name.let(this?.attachments.orEmpty()::get)?.takeIf(blobShaFormat::matches)) }
