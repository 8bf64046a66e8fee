package ru.rennono.inucar.feature.tryon

/** Last completed try-on stored for the owner, if any. */
suspend fun TryOnOperationStore.latestCompleted(owner: String): CompletedTryOn? = latest(owner)
