/*
 * Maps membership API failures to string resources and decides which failures revoke membership or
 * leave a join's outcome uncertain. Booking-book loads re-check, around each suspending call, that
 * the screen is still current and the admin membership unchanged, then commit only through
 * compareAndSet on the shared state flow. A failed join reads the membership before and after, and
 * an uncertain failure counts as success when the membership now points at a new studio.
 */
package ru.rennono.inucar.ui.shell

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.SerializationException

import ru.rennono.inucar.R
import ru.rennono.inucar.data.ApiFailure
import ru.rennono.inucar.data.StudioMemberBook
import ru.rennono.inucar.data.StudioMemberOrder
import ru.rennono.inucar.data.StudioMemberRole
import ru.rennono.inucar.data.StudioMembership
import ru.rennono.inucar.feature.studiowork.team.studioUuid

/**
 * Unknown codes and exceptions that are not ApiFailure, such as IO errors, fall back to the
 * network message.
 */
internal fun Exception.memberMessage(): Int =
    when ((this as? ApiFailure)?.details?.error) {
        "invite_invalid" -> R.string.profil_member_invite_invalid
        "invite_expired" -> R.string.profil_member_invite_expired
        "already_member" -> R.string.profil_member_already_member
        "own_studio" -> R.string.profil_member_own_studio
        "max_required" -> R.string.profil_member_max_required
        "payment_required" -> R.string.profil_member_payment_required
        "order_not_found" -> R.string.profil_member_order_not_found
        "invalid_action", "invalid_member" -> R.string.profil_member_invalid
        "forbidden_action" -> R.string.profil_member_forbidden
        "not_member" -> R.string.profil_member_revoked
        "member_disabled" -> R.string.profil_member_disabled
        else -> R.string.profil_member_network
    }

fun memberPaymentRemaining(error: Exception): Long? {
    val details = (error as? ApiFailure)?.details ?: return null
    if (details.error != "payment_required") return null
    // Zero or negative amounts give null, so callers only ever get a positive remaining sum.
    return details.remainingRubles?.takeIf { it > 0 }
}

/**
 * Yields a studio uuid only for a confirmed admin membership with no join in progress.
 */
internal fun memberChatMembership(state: StudioMemberState): String? =
    state.membership
        ?.takeIf { state.confirmed && !state.joining && it.role == StudioMemberRole.Admin }
        ?.membershipId
        ?.let { studioUuid(it) }

fun Exception.revokesStudioMembership(): Boolean =
    (this as? ApiFailure)?.details?.error in setOf("not_member", "max_required", "member_disabled")

/**
 * Covers IO and parse errors, 408 and any 5xx, after which the server may still have applied the
 * join.
 */
fun uncertainStudioJoin(error: Exception): Boolean =
    error is IOException ||
        error is SerializationException ||
        (error as? ApiFailure)?.status == HTTP_REQUEST_TIMEOUT ||
        (error as? ApiFailure)?.status in HTTP_SERVER_ERROR..599

/** Loads the book once more after reconciling when its role doesn't match the known membership. */
suspend fun loadMatchingStudioMemberBook(
    member: StudioMembership?,
    load: suspend () -> StudioMemberBook,
    reconcile: suspend () -> StudioMembership?,
): StudioMemberBook? {
    val first = load()
    // A matching role returns at once with no reconcile call.
    if (member?.role == first.role) return first
    val current = reconcile() ?: return null
    val refreshed = load()
    // A second mismatch gives null instead of loading again.
    return refreshed.takeIf { it.role == current.role }
}

internal suspend fun applyStudioMemberBookingBook(
    state: MutableStateFlow<StudioMemberState>,
    membershipId: String?,
    isCurrent: () -> Boolean,
    loadMembership: suspend () -> StudioMembership?,
    loadBook: suspend () -> StudioMemberBook,
    membershipChanged: (StudioMembership?) -> Unit,
): Boolean {
    // The default argument re-reads the state flow on every call, so each check sees the latest
    // value.
    fun eligible(current: StudioMemberState = state.value): Boolean =
        isCurrent() && current.visible && memberChatMembership(current) == membershipId

    // Reports a changed membership and yields false unless it is still the admin membership of this studio.
    suspend fun confirmMembership(): Boolean {
        if (!eligible()) return false
        val member = loadMembership()
        // Checked again because the screen or membership can change while loadMembership suspends.
        if (!eligible()) return false
        if (member?.role == StudioMemberRole.Admin && studioUuid(member.membershipId) == membershipId) {
            return true
        }
        membershipChanged(member)
        return false
    }

    if (!confirmMembership()) return false
    val book = loadBook()
    if (!confirmMembership() || book.role != StudioMemberRole.Admin) return false
    val current = state.value
    // compareAndSet fails if the state changed after it was read on the line above, so a
    // concurrent update is kept; a successful write clears error and notice.
    return eligible(current) && state.compareAndSet(current, current.copy(book = book, error = null, notice = null))
}

internal fun memberAdvanceCandidate(
    state: StudioMemberState,
    member: StudioMembership,
    rendered: StudioMemberBook,
    order: StudioMemberOrder,
): StudioMemberOrder? {
    if (
        !state.visible || !state.confirmed || state.joining || state.loading ||
        state.membership != member || state.book !== rendered || rendered.role != member.role
    ) return null
    // While the network error is shown, no order is offered for advancing.
    if (state.error == R.string.profil_member_network) return null
    return rendered.sortedOrders
        .firstOrNull { it.id.equals(order.id, ignoreCase = true) && it.status == order.status }
        ?.takeIf {
            // The id matches ignoring case and the status must match too, so an order with a stale
            // status is rejected; only a status with a next step for this role and remaining
            // amount qualifies.
            it.status.next(rendered.role, rendered.remainingRubles(it)) != null
        }
}

/** A failed join whose outcome is uncertain counts as done when the membership now points at a new studio. */
internal suspend fun resolveStudioJoin(
    membership: suspend () -> StudioMembership?,
    join: suspend () -> StudioMembership,
): StudioJoinOutcome {
    // A revoked membership reads as no membership rather than as a failure.
    suspend fun readMembership(): Result<StudioMembership?> =
        try {
            Result.success(membership())
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it is not recorded as a failed read.
            throw error
        } catch (error: Exception) {
            if (error.revokesStudioMembership()) Result.success(null) else Result.failure(error)
        }

    val before = readMembership()
    return try {
        val value = join()
        StudioJoinOutcome(true, value, value, null)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        val after = readMembership()
        val refreshed = after.getOrNull()
        // Example: before reads studio A, join throws IOException, after reads studio B; recovered
        // is true, so the outcome carries B and no error. If the first read failed, baselineKnown
        // is false and the error stays.
        val recovered = uncertainStudioJoin(error) &&
            recoveredStudioJoin(before.isSuccess, before.getOrNull()?.membershipId, refreshed?.membershipId)
        StudioJoinOutcome(
            after.isSuccess,
            refreshed,
            refreshed.takeIf { recovered },
            error.takeUnless { recovered },
        )
    }
}

fun recoveredStudioJoin(baselineKnown: Boolean, previous: String?, current: String?): Boolean {
    // A current id with no studio uuid never counts as a recovered join.
    val uuid = studioUuid(current) ?: return false
    return baselineKnown && uuid != studioUuid(previous)
}

private const val HTTP_REQUEST_TIMEOUT = 408
private const val HTTP_SERVER_ERROR = 500
