package ru.rennono.inucar.feature.tryon

/** Сохраняет образ как черновик владельца. */
fun saveLook(
    drafts: TryOnDraftStore,
    draftOwner: String,
    value: TryOnLook
) {
    // Runs on the caller's thread; coroutine code uses saveLookOnIo to move onto IO.
    drafts.save(draftOwner, value)
}
