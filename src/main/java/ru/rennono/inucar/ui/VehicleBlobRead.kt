/*
 * Looks up the stored blob for a hash through the local records' blob store.
 */
package ru.rennono.inucar.ui

import ru.rennono.inucar.data.local.LocalRecords

internal suspend fun readVehicleBlob(local: LocalRecords, sha: String): ByteArray? =
    local.blobs.read(sha)
