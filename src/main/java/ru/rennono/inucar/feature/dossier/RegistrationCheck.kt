package ru.rennono.inucar.feature.dossier

import java.net.URLDecoder

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import ru.rennono.inucar.feature.garage.isFullVin

const val PURCHASE_HISTORY: String = "purchaseHistory"

const val REGISTRATION_BROWSER_URL: String = "https://гибдд.рф/check/auto"

/**
 * Хосты сервиса проверки в punycode-форме; поддомены принимаются тоже.
 */
val registrationHosts: Set<String> = setOf("xn--80aebkobnwfcnsfk1e0h.xn--p1ai", "xn--90adear.xn--p1ai")

private const val REGISTRATION_CHECK_URL = "https://госавтоинспекция.рф/check/auto"

private const val RESULT_DATE = """\d{2}\.\d{2}\.\d{4}"""

/**
 * Letters of any script, digits and underscore count as word characters, so Cyrillic words are not
 * matched inside longer words.
 */
private const val WORD_START = """(?<![\p{L}\p{N}_])"""

private const val WORD_END = """(?![\p{L}\p{N}_])"""

/**
 * Страница проверки открывается только для полного VIN.
 */
fun registrationCheckUrl(target: CheckTarget): String? =
    REGISTRATION_CHECK_URL.takeIf { target.vin?.let(::isFullVin) == true }

/**
 * HTTPS-адрес на стандартном порту, хост которого — один из [registrationHosts] или их поддомен.
 */
fun isRegistrationCheckHost(address: String?): Boolean =
    checkHttpsUrl(address)?.let { url ->
        url.port == 443 && registrationHosts.any {
            // The leading dot is required, so a host that merely ends with the same letters is not
            // taken as a subdomain.
            url.host == it || url.host.endsWith(".$it")
        }
    } == true

/**
 * A single trailing slash on the path is ignored.
 */
fun isRegistrationCheckPage(address: String?): Boolean =
    isRegistrationCheckHost(address) && checkHttpsUrl(address)?.encodedPath
        ?.removeSuffix("/") == "/check/auto"

// VIN может стоять в адресе как открытым текстом, так и в URL-encoded виде, поэтому
// проверяем после декодирования; недекодируемый текст считаем небезопасным.
private fun isVinFree(text: String, vin: String): Boolean =
    text.runCatching { URLDecoder.decode(this, Charsets.UTF_8.name()) }.getOrNull()?.contains(vin, ignoreCase = true) == false

fun allowsRegistrationRequest(address: String): Boolean = isRegistrationCheckHost(address)

/**
 * Внешний адрес, который можно открыть в браузере: только origin без пути и запроса.
 */
private val externalOrigin = Regex("""https?://[^/?#@\\\s]+/?""", RegexOption.IGNORE_CASE)

/**
 * Возвращает адрес для открытия вне приложения, только если переход сделан пользователем
 * в главном фрейме, не является редиректом и адрес не содержит VIN.
 */
fun registrationExternalAddress(
    address: String,
    vin: String,
    isMainFrame: Boolean,
    hasGesture: Boolean,
    isRedirect: Boolean,
): String? {
    // The gesture, frame and redirect checks run before any parsing. The origin regex rejects a
    // path, query, fragment, backslash and "@".
    val url = address.takeIf {
        isMainFrame && hasGesture && !isRedirect && externalOrigin.matches(it) && isVinFree(it, vin)
    }?.toHttpUrlOrNull()

    // Адреса с userinfo (username:password@host) не пропускаем.
    return url?.takeIf { isVinFree(it.host, vin) && it.username.isEmpty() && it.password.isEmpty() }?.toString()
}

/**
 * The VIN alphabet excludes I, O and Q. The lookarounds stop a match inside a longer alphanumeric
 * run.
 */
private val resultVin =
    Regex("""(?<![A-Z0-9])[A-HJ-NPR-Z0-9]{17}(?![A-Z0-9])""", RegexOption.IGNORE_CASE)

/**
 * Признаки того, что блок — не ответ, а подсказка формы, капча или сообщение об ошибке.
 */
private val resultErrorOrPrompt = Regex(
    "^[\\s\u00ab]*(?:проверка|получение сведений|запросить|нажмите|введите)(?:[\\s:»]|$)" +
        """|(?<![\p{L}\p{N}_])(?:ошиб\p{L}*|неверн\p{L}*|неправильн\p{L}*|некорректн\p{L}*|попробуйте|капч\p{L}*|captcha|capcha|не\s+робот)(?![\p{L}\p{N}_])""" +
        "|(?:введите|укажите)\\s+[^\\n.]{0,40}(?:код|символы|цифры)" +
        "|(?:код|символы|цифры)\\s+с\\s+(?:картинки|изображения)" +
        "|(?:сервис|сервер)\\s+недоступен",
    RegexOption.IGNORE_CASE,
)

private const val ABSENT = """(?:нет|отсутству(?:ет|ют)|не\s+(?:найден\p{L}*|обнаружен\p{L}*|имеется|имеются))"""

/**
 * Явное сообщение об отсутствии сведений, ДТП или ограничений.
 */
private val noRegistrationData = Regex(
    """$WORD_START(?:сведени[яй]|информаци[яи]|данны[ех])$WORD_END[^\n.!?]{0,100}$WORD_START$ABSENT$WORD_END""" +
        """|$WORD_START$ABSENT\s+(?:сведений|информации|данных|дтп|ограничений)$WORD_END""" +
        """|$WORD_START(?:дтп|ограничени[яй])\s+$ABSENT$WORD_END""",
    RegexOption.IGNORE_CASE,
)

/**
 * Пары «категория ответа — факт из этой категории»: блок принимается, если в нём есть
 * категория и либо факт, либо явное сообщение об отсутствии данных.
 */
private val registrationAnswerPatterns = listOf(
    Regex("""сведения\s+о\s+периодах\s+регистрации""", RegexOption.IGNORE_CASE) to
        Regex("""$RESULT_DATE\s*(?:[–—-]|по)\s*(?:$RESULT_DATE|настоящее\s+время)""", RegexOption.IGNORE_CASE),
    Regex("""(?:информация|сведения)\s+о\s+дтп""", RegexOption.IGNORE_CASE) to
        Regex("""(?<![\p{L}\p{N}_])дата(?:\s+и\s+время)?(?:\s+(?:дтп|происшествия))?\s*:?\s*$RESULT_DATE""", RegexOption.IGNORE_CASE),
    Regex("""(?<![\p{L}\p{N}_])розыск\p{L}*(?![\p{L}\p{N}_])""", RegexOption.IGNORE_CASE) to
        Regex("""(?<![\p{L}\p{N}_])(?:находится|числится|значится)\s+в\s+розыске(?![\p{L}\p{N}_])""", RegexOption.IGNORE_CASE),
    Regex("""(?<![\p{L}\p{N}_])ограничени\p{L}*(?![\p{L}\p{N}_])""", RegexOption.IGNORE_CASE) to
        Regex("""(?<![\p{L}\p{N}_])(?:вид|тип|основание|инициатор)\s+ограничения\s*(?::|\n)\s*\p{L}""", RegexOption.IGNORE_CASE),
)

fun verifiedRegistrationResult(
    reportVin: String,
    fieldVin: String?,
    resultBlocks: List<String>,
): String? {
    // The field VIN must equal the report VIN, ignoring case and surrounding spaces. Otherwise
    // nothing is verified.
    if (!isFullVin(reportVin) || !reportVin.equals(fieldVin?.trim(), ignoreCase = true)) return null

    // The return null inside this lambda exits the whole function, so a single block with a
    // foreign VIN rejects every block.
    val lines = resultBlocks.mapNotNull { block ->
        val vins = resultVin.findAll(block).map { it.value }.toList()
        // Блок с чужим VIN делает недостоверным весь результат.
        if (vins.any { !it.equals(reportVin, ignoreCase = true) }) return null
        // Блок без VIN или с подсказкой/ошибкой ответом не считается.
        if (vins.isEmpty() || block.contains(resultErrorOrPrompt)) return@mapNotNull null
        // The first category found decides. It needs its own fact or an explicit absence message.
        registrationAnswerPatterns.firstOrNull { (category, fact) ->
            category.containsMatchIn(block)
                && (fact.containsMatchIn(block) || block.contains(noRegistrationData))
        }?.let { block.trim() }
    }.distinct()

    // Gives null when no block qualifies. Accepted blocks are separated by a blank line.
    return lines.takeIf { it.isNotEmpty() }?.joinToString("\n\n")
}

fun registrationThumbnailSampleSize(width: Int, height: Int, targetPixels: Int): Int {
    val longestEdge = maxOf(width, height)
    var sampleSize = 1
    // Doubles while half the longest edge is still at least the target, so the result is a power
    // of two. The target is raised to 1 first, so zero or a negative target cannot loop forever.
    // Example: 4000 px with target 1000 gives 2, then 4, and stops because 4000/4/2 = 500.
    while (longestEdge / sampleSize / 2 >= targetPixels.coerceAtLeast(1)) sampleSize *= 2
    return sampleSize
}
