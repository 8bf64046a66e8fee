/*
 * Masks private data in story text before export. Web addresses, caller-supplied secrets, document
 * numbers after certificate or policy keywords, and identifier-like sequences are replaced with
 * labels from ScrubLabels, and the result is bounded by limit through documentLine. Order matters,
 * because each pass sees the labels left by earlier passes.
 */
package ru.rennono.inucar.feature.papers.export

import ru.rennono.inucar.feature.papers.documents.documentLine

private const val PLATE = "[АВЕКМНОРСТУХABEKMHOPCTYX]"

private val urls = Regex("""(?:\b[a-z][a-z0-9+.-]*://|\bwww\.)[^\s<>)"]+""", RegexOption.IGNORE_CASE)

private val identifiers: List<Regex> = listOf(
    """(?<![A-Z0-9])[A-HJ-NPR-Z0-9]{17}(?![A-Z0-9])""",
    """(?<![A-Z0-9])[A-HJ-NPR-Z0-9]{3}[\s-]+[A-HJ-NPR-Z0-9]{6}[\s-]+[A-HJ-NPR-Z0-9]{8}(?![A-Z0-9])""",
    """(?<![\p{L}\p{N}])$PLATE[\s-]*\d{3}[\s-]*$PLATE{2}[\s-]*\d{2,3}(?!\d)""",
    """\b[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}\b""",
    """(?<![\p{L}\d])\d(?:[ -]?\d){7,15}(?!\d)""",
).map { Regex(it, RegexOption.IGNORE_CASE) }

private val docs = Regex(
    """(?<!\p{L})(?:СТС|СРТС|(?:полис\s+)?ОСАГО|registration\s+certificate|OSAGO|OSAQO)\s*(?:№|N|No\.?|#|:)?\s*(?:[A-ZА-ЯЁ0-9]{2,4}[\s-]*){0,3}\d{4,16}(?!\d)""",
    RegexOption.IGNORE_CASE,
)

fun scrubStoryText(
    raw: String,
    secrets: List<String>,
    labels: ScrubLabels,
    limit: Int = 220,
): String {
    // Scrubbing works on a wider bound than the final call. With the default limit of 220 the
    // bound is 880, and it is 512 for any limit under 128.
    var text = documentLine(raw, maxOf(limit * 4, 512))
    text = urls.replace(text) { labels.url }
    for (secret in secrets) {
        val compact = secret.filter(Char::isLetterOrDigit)
        // Secrets with fewer than five letters or digits are skipped. For example, "A1 2-34"
        // compacts to "A1234" and becomes A[\s-]*1[\s-]*2[\s-]*3[\s-]*4.
        if (compact.length >= 5) {
            // Match the secret even when its characters are split by spaces or dashes.
            val pattern = compact.map { Regex.escape(it.toString()) }.joinToString("[\\s-]*")
            text = Regex(pattern, RegexOption.IGNORE_CASE).replace(text) { labels.hidden }
        }
    }
    text = docs.replace(text) { labels.document }
    for (pattern in identifiers) {
        text = pattern.replace(text) { labels.hidden }
    }
    return documentLine(text, limit)
}
