/*
 * Returns the draft store's saved look for the given owner, or null.
 */
package ru.rennono.inucar.feature.tryon

internal fun restoredLook(drafts: TryOnDraftStore, draftOwner: String): TryOnLook? =
    drafts.load(draftOwner)
