/*
 * Turns free-form trial contact text into a phone and a Telegram handle, and maps a submission's
 * HTTP status and JSON body to a failure. parseTrialContact strips direction marks, unifies
 * dashes, removes the first Telegram link or @handle, drops conjunctions and separators, and then
 * classifies what remains as a phone, a bare nick or invalid. asDraft joins phone and handle with
 * ", ", which the separator pattern removes again when the contact is parsed back.
 */
package ru.rennono.inucar.feature.studios

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

// Character class body matching any kind of whitespace.
private const val SPACE = """\p{Z}\t\n\x0B\f\r\x85"""

private val directionMarks = Regex("[\u200e\u200f\u202a-\u202e\u2066-\u2069]")
private val dashes = Regex("[\u2010-\u2015\u2212]")
private val telegramContact = Regex(
    """(?i:https?://)?(?i:www\.)?(?i:t\.me|telegram\.me)/([A-Za-z][A-Za-z0-9_]{4,31})(?![A-Za-z0-9_])/?|@([A-Za-z][A-Za-z0-9_]{4,31})(?![A-Za-z0-9_@.])""",
)
private val bareNick = Regex("[A-Za-z][A-Za-z0-9_]{4,31}")
private val contactConjunction = Regex(
    "(^|[$SPACE])(?:[\u0418\u0438][\u041b\u043b][\u0418\u0438]|[\u0418\u0438]|(?i:or|and|veya|ve|v\u0259|ya))(?=[$SPACE]|\\z)",
)
private val contactSeparators = Regex("[,;/]+")
private val phoneCharacters = Regex("""\+?[0-9$SPACE().-]+""")
private val whitespace = Regex("[$SPACE]+")
internal val trialEmail = Regex("[^$SPACE@]+@[^$SPACE@]+\\.[^$SPACE@]+")

/**
 * Splits a free-form contact into a phone part and a Telegram handle.
 * Conjunctions and separators between the two are ignored.
 */
internal fun String.parseTrialContact(): TrialContact {
    val cleaned = dashes.replace(directionMarks.replace(this, ""), "-").trim()
    if (cleaned.isEmpty()) {
        return TrialContact.Empty
    }
    val match = telegramContact.find(cleaned)
    // Only the first handle is taken, so a second one stays in rest and the result is Invalid.
    val telegram = match?.let { it.groups[1]?.value ?: it.groups[2]?.value }?.let { "@$it" } ?: ""
    // A space is inserted so that the text on either side of the handle cannot fuse.
    val withoutTelegram = if (match != null) cleaned.replaceRange(match.range, " ") else cleaned
    val rest = contactSeparators.replace(contactConjunction.replace(withoutTelegram, " "), " ").trim()
    if (rest.isEmpty() && telegram.isNotEmpty()) {
        return TrialContact.Value("", telegram)
    }
    if (phoneCharacters.matches(rest)) {
        // "+7 (912) 345-67-89" holds 11 digits and is accepted.
        val digits = rest.count { it in '0'..'9' }
        if (digits in 10..15) {
            var phone = whitespace.replace(rest, " ")
            // Overly long formatting collapses to an optional '+' followed by the digits only.
            if (phone.length > 40) {
                phone = (if (phone.startsWith('+')) "+" else "") + phone.filter { it in '0'..'9' }
            }
            return TrialContact.Value(phone, telegram)
        }
    }
    // A lone nick is only accepted when no handle was found, so "nick_name" becomes "@nick_name".
    if (telegram.isEmpty() && bareNick.matches(rest)) {
        return TrialContact.Value("", "@$rest")
    }
    return TrialContact.Invalid
}

internal fun StudioTrialPayload.asDraft(): StudioTrialDraft = StudioTrialDraft(
    studioName,
    city,
    name,
    listOf(phone, telegram).filter { it.isNotEmpty() }.joinToString(", "),
    email,
    tariff,
    true,
)

/** Maps a trial submission response to a failure, or null when the request succeeded. */
internal fun Int.trialResponseFailure(body: String): TrialFailure? {
    val code = this
    val json = try {
        studiosJson.parseToJsonElement(body) as? JsonObject
    } catch (e: SerializationException) {
        // A malformed body leaves both ok and error null.
        null
    }
    // A quoted "true" is ignored; only a JSON boolean counts.
    val ok = (json?.get("ok") as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
    val error = (json?.get("error") as? JsonPrimitive)?.content
    return when {
        code == 200 && ok == true -> null
        code == 400 && error == "contact_required" -> TrialFailure.ContactRequired
        code == 400 || code == 409 -> TrialFailure.Rejected
        code == 429 -> TrialFailure.RateLimited
        // A 2xx without ok=false, for example 200 with an unreadable body, is Uncertain, while 200
        // with ok=false falls to Failed.
        code in 500..599 || (code in 200..299 && ok != false) -> TrialFailure.Uncertain
        else -> TrialFailure.Failed
    }
}
