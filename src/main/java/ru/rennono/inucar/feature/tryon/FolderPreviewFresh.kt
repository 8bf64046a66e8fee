package ru.rennono.inucar.feature.tryon

/** Fetches the owner's garage from the start, without a page token. */
suspend fun folderPreviewFresh(api: TryOnApi, owner: String): TryOnGaragePage =
    api.garage(owner, null)
