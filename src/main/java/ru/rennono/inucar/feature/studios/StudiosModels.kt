package ru.rennono.inucar.feature.studios

import java.text.NumberFormat
import java.util.Locale
import kotlinx.serialization.json.Json
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.AppLanguage

/** JSON of the studios directory: unknown keys are skipped, defaults are not written. */
internal val studiosJson: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
}

/** Public studio ids: 12 lowercase Latin letters or digits, e.g. "l18kc0pjkkfw". */
val studioIdPattern: Regex = Regex("[a-z0-9]{12}")

/** A directory read: loading, a value (null when the server has none) with its time, or an error. */
sealed interface StudiosLoad<out T> {
    data object Loading : StudiosLoad<Nothing>
    data class Ready<T>(val value: T?, val receivedAt: Long? = null) : StudiosLoad<T>
    data class Failed(val error: StudiosReadError) : StudiosLoad<Nothing>
}

/** Why a directory read failed, with the text shown for it. */
enum class StudiosReadError(val message: Int) {
    Unavailable(R.string.studios_error_unavailable),
    RateLimited(R.string.studios_error_rate_limited),
    InvalidResponse(R.string.studios_error_invalid),
    Offline(R.string.studios_error_offline),
}

/** The first [count] code points, so a surrogate pair is never cut in half. */
fun String.codePointPrefix(count: Int): String {
    if (count <= 0) return ""
    if (codePointCount(0, length) <= count) return this
    return substring(0, offsetByCodePoints(0, count))
}

/** Text as the server stores it: control characters become spaces, cut to [count] code points, trimmed. */
fun String.serverTextPrefix(count: Int): String =
    map { if (it.isISOControl()) ' ' else it }.joinToString("").codePointPrefix(count).trim()

/** A price in whole rubles, "от 9 000 ₽" when it is a starting price; a dash when there is none. */
fun studioPrice(rubles: Int?, fromPrice: Boolean): String {
    if (rubles == null) return "\u2014"
    val amount = NumberFormat.getIntegerInstance(Locale.forLanguageTag("ru-RU")).format(rubles) + "\u00A0\u20BD"
    return if (fromPrice) "от $amount" else amount
}

/** Up to two initials of the studio name in upper case, or "" when the name has no letters. */
internal fun studioMonogram(name: String, language: AppLanguage): String =
    name.split(Regex("[\\s\\-_.,«»\"]+"))
        .mapNotNull { word -> word.firstOrNull { it.isLetterOrDigit() } }
        .take(2)
        .joinToString("")
        .uppercase(Locale.forLanguageTag(language.tag))
