package ru.rennono.inucar.feature.tryon

// Creates a new operation or restores the staged one, then schedules it unless it is paused.
fun resolveInitial(
    flow: TryOnFlow,
    existing: PendingTryOn?,
    create: (() -> PendingTryOn)?,
    schedule: ((PendingTryOn) -> Unit)?,
    resumePaused: Boolean
): PendingTryOn? {
    val candidate = if (existing == null) {
        // With no existing operation, create must be given; null throws IllegalStateException.
        checkNotNull(create).invoke()
    } else {
        flow.store.restoreStaging(existing)
            ?.let { pending -> if (resumePaused && pending.paused) flow.store.setPaused(pending, false) else pending }
            ?.let { pending -> if (resumePaused && schedule != null) flow.store.confirmUpload(pending) else pending }
    }
    // The candidate is scheduled as stored; the returned candidate keeps its stored flag.
    if (candidate != null && !candidate.paused) schedule?.invoke(candidate)
    return candidate
}
