/*
 * Downloads the blob named by sha with a caller-supplied token; the result may be null.
 */
package ru.rennono.inucar.ui

private class BlobDownload(private val viewModel: InUCarViewModel, private val sha: String) {
    suspend operator fun invoke(token: String): ByteArray? = viewModel.api.getBlob(token, sha)
}
