package ru.rennono.inucar.feature.europrotocol

import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Every construction without an incidentID, including decoding data that lacks one, gets a new
 * random id, so two drafts never share an incident by default.
 */
@Serializable
data class EuroDraft(
    val notice: EuroNotice = EuroNotice(),
    val incidentID: String = UUID.randomUUID().toString(),
    val archiveVehicleID: String? = null,
    val ownerInvite: EuroInvite? = null,
    val invitePublished: Boolean = false,
    val ownerPartSent: Boolean = false,
    val receivedGuest: Boolean = false,
    val guestInvite: EuroInvite? = null,
    val guestPart: EuroDriver = EuroDriver(),
    val guestSent: Boolean = false,
    val guestResult: EuroDriver? = null
) {
    // Starts a new draft with a new incident id, keeping only the conditions and the photo setting.
    fun fresh(now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): EuroDraft =
        EuroDraft(notice = EuroNotice(conditions = notice.conditions, officialPhotos = notice.officialPhotos, occurredAt = now.toEpochMilli(), timeZoneID = zone.id))

    /**
     * When shared, printing also waits for the guest's part: canPrint(true) is false until
     * receivedGuest, even if the notice itself can print.
     */
    fun canPrint(shared: Boolean): Boolean = notice.canPrint && (!shared || receivedGuest)

    // The owner's part stays sent only while participant A is unchanged.
    fun updateNotice(next: EuroNotice): EuroDraft {
        // Once cleared, ownerPartSent is not restored if A is later changed back.
        val changedA = next.a != notice.a
        return copy(notice = next, ownerPartSent = ownerPartSent && !changedA)
    }

    // A new invitation resets everything received from the guest.
    fun forGuest(invitation: EuroInvite): EuroDraft =
        if (guestInvite?.link == invitation.link) this else copy(guestInvite = invitation, guestPart = EuroDriver(), guestSent = false, guestResult = null)
}
