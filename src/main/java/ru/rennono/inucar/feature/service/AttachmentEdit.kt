package ru.rennono.inucar.feature.service

/** Edits the row's attachment without an original source path. */
suspend fun editAttachmentOnly(
    books: ServiceBooks,
    list: BookList,
    rowId: String,
    attachment: ServiceAttachment,
) {
    // Passes null as the source path, so only the attachment changes.
    books.editAttachment(list, rowId, attachment, null)
}
