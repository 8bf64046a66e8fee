package ru.rennono.inucar.feature.papers.documents

/** What to do with an attachment a client can edit. */
sealed interface AttachmentEdit {
    data object Remove : AttachmentEdit
    /**
     * A replacement always carries both the new name and its sha.
     */
    data class Replace(val name: String, val sha: String) : AttachmentEdit
}
