/*
 * Helpers for the studio team feature: they read staff choices from a JSON book, parse and print
 * timestamps, check UUIDs, sort members, validate a member before saving, map server error codes
 * to string resources and build a JSON patch body. studioUuid is shared by staff parsing, save
 * validation and patch building, so all three accept only canonical UUID text.
 */
package ru.rennono.inucar.feature.studiowork.team


import java.text.Collator
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.studiowork.settings.StudioHttpError
import ru.rennono.inucar.feature.studiowork.settings.boolean_
import ru.rennono.inucar.feature.studiowork.settings.objects
import ru.rennono.inucar.feature.studiowork.settings.string

fun studioStaffOptions(book: JsonObject): List<StudioStaffOption> = book.objects("staff")
    .mapNotNull {
        // Entries whose id is not a canonical UUID or whose name is blank are dropped, and a
        // missing isFired counts as false.
        val id = studioUuid(it.string("id")) ?: return@mapNotNull null
        val name = it.string("name")?.takeIf(String::isNotBlank) ?: return@mapNotNull null
        StudioStaffOption(id, name, it.boolean_("isFired") ?: false)
    }
    .distinctBy { it.id }

/**
 * Null or unparsable text gives null instead of throwing.
 */
fun studioInstant(raw: String?): Instant? = raw?.let { value ->
    runCatching { Instant.parse(value) }.getOrNull()
}

/**
 * Uses the device's current zone and leaves out the year.
 */
fun studioStamp(instant: Instant): String = DateTimeFormatter
    .ofPattern("dd.MM HH:mm")
    .withZone(ZoneId.systemDefault())
    .format(instant)

// Accepts only values that already are a UUID in its canonical form (case ignored).
fun studioUuid(value: String?): String? = value?.let {
    // Mixed-case input passes and comes back lowercase, while text that parses but prints
    // differently gives null.
    runCatching { UUID.fromString(it).toString().takeIf { parsed -> parsed.equals(it, ignoreCase = true) } }.getOrNull()
}

fun sortedTeam(members: List<StudioTeamMember>): List<StudioTeamMember> {
    // SECONDARY strength sorts names without regard to letter case, after members are first
    // grouped by the natural order of state.
    val order = java.text.Collator.getInstance().apply { strength = java.text.Collator.SECONDARY }
    val state = compareBy<StudioTeamMember> { it.state }
    val name = Comparator<StudioTeamMember> { left, right ->
        order.compare(left.displayName, right.displayName)
    }
    return members.sortedWith(state.then(name))
}

fun canSaveTeamMember(name: String, role: StudioTeamRole, staffId: String?): Boolean {
    val trimmed = name.trim()
    // Counts code points, so a surrogate pair counts once toward the limit of 80.
    val valid = trimmed.isNotEmpty() && trimmed.codePointCount(0, trimmed.length) <= 80
    return valid && (role != StudioTeamRole.master || studioUuid(staffId) != null)
}

/**
 * Other exception types and unknown codes fall back to the network message.
 */
fun teamError(error: Exception): Int = when ((error as? StudioHttpError)?.code) {
    "team_full" -> R.string.swb_team_full
    "max_required" -> R.string.swb_team_max_storage
    "member_disabled" -> R.string.swb_team_member_disabled
    "own_studio" -> R.string.swb_team_own_studio
    "already_member" -> R.string.swb_team_already_member
    "not_member" -> R.string.swb_member_revoked
    "forbidden_action" -> R.string.swb_member_forbidden
    "order_not_found" -> R.string.swb_member_order_missing
    "staff_required" -> R.string.swb_team_staff_required
    "invite_invalid" -> R.string.swb_team_invite_invalid
    "invite_expired" -> R.string.swb_team_invite_expired
    "member_not_found" -> R.string.swb_team_member_missing
    "invalid_member", "invalid_action" -> R.string.swb_team_invalid
    else -> R.string.swb_team_network
}

fun studioTeamPatch(
    role: StudioTeamRole?,
    staff: StudioStaffPatch,
    disabled: Boolean?,
): JsonObject = buildJsonObject {
    role?.let { put("role", it.name) }
    // Set with a null id sends an explicit JSON null, and a non-canonical id throws. Other staff
    // patches, and a null role or disabled, leave their field out.
    if (staff is StudioStaffPatch.Set) {
        put("staffId", staff.id?.let { JsonPrimitive(requireNotNull(studioUuid(it))) } ?: JsonNull)
    }
    disabled?.let { put("disabled", it) }
}
