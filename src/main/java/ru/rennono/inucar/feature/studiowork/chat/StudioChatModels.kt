/*
 * Holds the chat's size and text limits, the wire JSON settings and pure helpers that validate
 * chat input and merge fetched pages into loaded state. The merge helpers order dialogs and
 * messages by sequence number and use those sequences to decide whether a fresh page extends or
 * replaces what is loaded.
 */
package ru.rennono.inucar.feature.studiowork.chat

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.serialization.json.Json
import ru.rennono.inucar.data.StudioAccount
import ru.rennono.inucar.data.StudioMemberRole
import ru.rennono.inucar.data.StudioMembership
import ru.rennono.inucar.data.apiJson
import ru.rennono.inucar.feature.studiowork.team.studioUuid

internal const val ChatPageSize: Int = 100
internal const val ChatQuoteCommentLimit: Int = 500
internal const val MaxChatPhoto: Int = 2 * 1024 * 1024
private const val MaxChatBody = 1_875_058 * 3
/**
 * Padded Base64 length of MaxChatPhoto bytes: (2,097,152 + 2) / 3 * 4 = 2,796,204 characters.
 */
private const val MaxChatEncodedPhoto = ((MaxChatPhoto + 2) / 3) * 4
internal val chatWireJson = Json(apiJson) {
    encodeDefaults = true
}
internal val PublicStudioId = Regex("""[a-z0-9]{12}""")
internal val ChatMoscow: ZoneId = ZoneId.of("Europe/Moscow")

internal fun StudioAccount?.allowsOwnerChat(): Boolean =
    this != null && tier == "max" && storage == "server"

internal fun studioChatMembershipId(
    membership: StudioMembership?,
    bookRole: StudioMemberRole?,
): String? =
    membership
        ?.takeIf { it.role == StudioMemberRole.Admin && (bookRole == null || bookRole == StudioMemberRole.Admin) }
        ?.membershipId
        ?.let(::studioUuid)

internal fun chatBodyFits(value: String): Boolean =
    value.toByteArray(Charsets.UTF_8).size <= MaxChatBody

internal fun chatTextValid(text: String, max: Int, required: Boolean = false): Boolean =
    text.length <= max &&
            (!required || text.isNotBlank()) &&
            text.none {
                // Rejects C0 control characters but leaves tab, line feed and carriage return
                // allowed.
                it in '\u0000'..'\u0008' || it == '\u000B' || it == '\u000C' || it in '\u000E'..'\u001F'
            }

internal fun validQuotePhone(phone: String?): Boolean {
    if (phone == null) return true
    val value = phone.trim()
    // For example, "+1 (555) 010-99-88" matches the pattern and has 11 digits, within 7 to 15.
    return phone.length <= 40 && value.matches(Regex("""\+?[0-9 ().-]+""")) &&
            value.count(Char::isDigit) in 7..15
}

/** A yyyy-MM-dd day from today (Moscow time) up to 366 days ahead. */
internal fun validChatDay(value: String?, now: Instant): Boolean {
    if (value == null || !Regex("""\d{4}-\d{2}-\d{2}""").matches(value)) return false
    val day = runCatching { LocalDate.parse(value) }.getOrNull() ?: return false
    // Today is taken in Moscow time regardless of the phone's timezone.
    val today = now.atZone(ChatMoscow).toLocalDate()
    if (day < today) return false
    // The day's UTC midnight must not be later than now plus 366 days; at noon UTC, the day 366
    // days after today passes and the next day fails.
    return !day.atStartOfDay(ZoneOffset.UTC).toInstant().isAfter(now.plusSeconds(366L * 86_400L))
}

internal fun mergeChatDialogs(
    existing: List<ChatSummary>,
    page: List<ChatSummary>,
    older: Boolean,
): List<ChatSummary> {
    val merged = if (older) {
        page + existing
    } else {
        // A full snapshot is the first rolling page; a short snapshot replaces the full inbox.
        val oldest = page.lastOrNull()?.lastMessage?.sequence
        // Example: a full page of 100 ending at sequence 500 keeps existing dialogs below 500 as
        // older history, while a 40-item page drops everything not in it.
        val older = if (page.size == ChatPageSize && oldest != null) {
            existing.filter { it.lastMessage.sequence < oldest }
        } else {
            emptyList()
        }
        page + older
    }
    // distinctBy keeps the first copy, so a dialog in the page wins over its copy from existing.
    return merged.distinctBy { it.id }.sortedByDescending { it.lastMessage.sequence }
}

internal fun mergeChatThread(
    previous: ChatThread?,
    page: ChatThread,
    older: Boolean,
): ChatThread {
    // A newer page is merged only when it overlaps the loaded messages; otherwise it replaces them.
    if (previous == null) return page
    val oldest = page.messages.minOfOrNull { it.sequence }
    // Overlap means the page's oldest sequence is already loaded; an empty newer page also
    // replaces the thread.
    if (!older && (oldest == null || previous.messages.none { it.sequence == oldest })) return page
    // Page messages come first so distinctBy keeps their copies; hasOlder comes from the page only
    // when paging backwards.
    return page.copy(
        messages = (page.messages + previous.messages)
            .distinctBy { it.id }
            .sortedBy { it.sequence },
        hasOlder = if (older) page.hasOlder else previous.hasOlder,
    )
}
