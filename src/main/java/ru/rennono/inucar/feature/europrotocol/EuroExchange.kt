/*
 * Runs a two-sided exchange through the injected request and commit functions: the owner writes
 * part a and later reads the guest's part b, while the guest joins, writes its own part and then
 * reads part a. Each send commits the draft before calling request and again afterwards with its
 * sent flag set. Each refresh returns false and commits nothing while the other side's part is
 * still absent.
 */
package ru.rennono.inucar.feature.europrotocol

class EuroExchange(
    private val request: suspend (EuroOperation, EuroInvite, EuroDriver?) -> EuroParts,
    private val commit: suspend (EuroDraft) -> Unit,
) {

    suspend fun sendOwner(draft: EuroDraft) {
        // checkNotNull throws before anything is committed or sent if the draft has no owner
        // invite.
        val invite = checkNotNull(draft.ownerInvite)
        commit(draft)
        request(EuroOperation.Write, invite, draft.notice.a)
        commit(
            draft.copy(
                ownerPartSent = true,
            ),
        )
    }

    suspend fun refreshOwner(draft: EuroDraft): Boolean {
        val invite = checkNotNull(draft.ownerInvite)
        val parts = request(EuroOperation.Read, invite, null)
        // A null part b means the guest has not written yet.
        val updated = parts.b ?: return false
        val modification = invite.open(updated, EuroRole.B)
        commit(
            draft.copy(
                notice = draft.notice.copy(b = modification),
                receivedGuest = true,
            ),
        )
        return true
    }

    suspend fun sendGuest(draft: EuroDraft, onSent: () -> Unit): Boolean {
        val invite = checkNotNull(draft.guestInvite)
        commit(draft)
        // The guest joins the invite before it writes its part.
        request(EuroOperation.Join, invite, null)
        request(EuroOperation.Write, invite, draft.guestPart)
        val response = draft.copy(guestSent = true)
        commit(response)
        // onSent runs once the sent flag is committed, before the immediate read of part a.
        onSent()
        return refreshGuest(response)
    }

    suspend fun refreshGuest(draft: EuroDraft): Boolean {
        val invite = checkNotNull(draft.guestInvite)
        val parts = request(EuroOperation.Read, invite, null)
        val guest = parts.a ?: return false
        commit(draft.copy(guestResult = invite.open(guest, EuroRole.A)))
        return true
    }

    suspend fun finishGuest(
        invite: EuroInvite,
        close: suspend () -> Unit,
    ) {
        // If the Delete request throws, close is never called.
        request(EuroOperation.Delete, invite, null)
        close()
    }
}
