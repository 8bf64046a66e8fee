package ru.rennono.inucar.feature.tryon

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Сохраняет черновик в IO. */
suspend fun saveLookOnIo(
    drafts: TryOnDraftStore,
    draftOwner: String,
    value: TryOnLook
) = withContext(Dispatchers.IO) { saveLook(drafts, draftOwner, value) }
