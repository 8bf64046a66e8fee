/*
 * Forwards a device session and encryption flag to the blob uploader and returns its Boolean
 * result unchanged.
 */
package ru.rennono.inucar.ui

import ru.rennono.inucar.data.sync.AccountSyncBlobUploads

private suspend fun uploadAccountSyncBlob(uploads: AccountSyncBlobUploads, session: String, encrypted: Boolean): Boolean =
    uploads.upload(deviceSession = session, encrypted = encrypted)
