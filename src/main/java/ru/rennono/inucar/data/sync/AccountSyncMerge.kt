package ru.rennono.inucar.data.sync

/** Pure conflict rule. */
fun merge(
    local: MergeVersion?,
    known: MergeVersion?,
    tombstone: Long? = null,
    remote: MergeVersion,
): MergeDecision {
    if (local != null) {
        // A local copy equal to this device's last-synced version has no unsynced edits and always
        // yields to the remote; otherwise the timestamps decide.
        val basedOnCurrent = known != null && !known.deleted && known.hash == local.hash
        return if (remote.deleted) {
            // Equal times favour the remote: local 10 against a remote deletion at 10 gives
            // DeleteLocal, but against a remote edit at 10 gives KeepLocal.
            if (!basedOnCurrent && local.time > remote.time) MergeDecision.KeepLocal else MergeDecision.DeleteLocal
        } else if (local.hash == remote.hash) {
            MergeDecision.Same
        } else if (!basedOnCurrent && remote.time <= local.time) {
            MergeDecision.KeepLocal
        } else {
            MergeDecision.ApplyRemote
        }
    }
    // With no local copy, a remote deletion needs no action.
    if (remote.deleted) return MergeDecision.Same // nothing to delete locally
    return if (tombstone != null && remote.time <= tombstone) {
        MergeDecision.KeepLocal // local deletion is not older than the remote
    } else {
        MergeDecision.ApplyRemote // remote is newer than any local deletion
    }
}
