package ru.rennono.inucar.feature.europrotocol

import java.text.Normalizer

// Поиск по тексту PDF-страниц: запрос и текст приводятся к NFC со схлопыванием
// пробелов, сравнение идёт без учёта регистра; пустые страницы не совпадают.
internal fun matchingEuroPdfPages(pages: List<String>, query: String): List<Int> {
    val needle = normalizeEuroPdfSearch(query)
    // A blank query matches every page that has text, because every string contains the empty
    // string.
    return pages.indices.filter { page ->
        val haystack = normalizeEuroPdfSearch(pages[page])
        haystack.isNotEmpty() && haystack.contains(needle, ignoreCase = true)
    }
}

private val pdfSearchWhitespace = Regex("\\s+")

private fun normalizeEuroPdfSearch(text: String): String =
    Normalizer.normalize(text.trim(), Normalizer.Form.NFC).replace(pdfSearchWhitespace, " ")

// Страницы бумажного бланка: для каждой роли — страница без данных участника
// и страница с его данными.
internal fun euroPaperPages(notice: EuroNotice): List<EuroPaperPage> = listOf(
    EuroPaperPage(EuroRole.A),
    EuroPaperPage(EuroRole.A, notice.a),
    EuroPaperPage(EuroRole.B),
    EuroPaperPage(EuroRole.B, notice.b)
)

// Перенос текста по строкам; если при размере 8 строк больше лимита,
// пробуем один раз уменьшить шрифт до 6.5. Строки null — текст не помещается.
internal fun layoutEuroText(
    value: String,
    size: Float,
    lineLimit: Int,
    fits: (String, Float) -> Boolean
): EuroTextLayout {
    val lines = wrapEuroText(value) { fits(it, size) }
    if (lines.size <= lineLimit) {
        return EuroTextLayout(lines, size)
    }
    // Only size 8 gets the smaller retry. For example, 5 lines against a limit of 4 are rewrapped
    // at 6.5. If that is still over 4, lines are null with size 6.5.
    if (size == 8f) {
        val smaller = wrapEuroText(value) { fits(it, 6.5f) }
        return EuroTextLayout(smaller.takeIf { it.size <= lineLimit }, 6.5f)
    }
    return EuroTextLayout(null, size)
}

// Раскладка значения по клеткам: пробелы выбрасываются, каждая графема
// получает свою позицию; null, если графем больше, чем клеток.
internal fun layoutEuroCells(value: String, positions: List<Int>): List<Pair<String, Int>>? {
    val graphemes = euroGraphemes
        .findAll(value.filterNot { it.isWhitespace() })
        .map { it.value }
        .toList()
    return if (graphemes.size <= positions.size) graphemes.zip(positions) else null
}

internal fun euroAppendixText(sheet: List<EuroAppendixLine>): String = buildString {
    sheet.forEachIndexed { index, line ->
        if (index > 0) {
            // The first line's separator is skipped, so the text never starts with "\n".
            append(line.separator)
        }
        append(line.text)
    }
}

// Раскладка пояснений по листам приложения: строка через 14 пунктов,
// между пояснениями ещё 7, новый лист после отметки 766.
internal fun layoutEuroAppendix(
    notes: List<String>,
    fits: (String) -> Boolean
): List<List<EuroAppendixLine>> = buildList {
    var current = mutableListOf<EuroAppendixLine>()
    var y = 86
    notes.forEach { note ->
        wrapEuroLines(note, fits).forEach { line ->
            if (y > 766) {
                add(current)
                current = mutableListOf()
                y = 86
            }
            current += EuroAppendixLine(line.text, y, line.separator)
            y += 14
        }
        y += 7
    }
    if (current.isNotEmpty()) {
        add(current)
    }
}

internal fun wrapEuroText(text: String, fits: (String) -> Boolean): List<String> =
    wrapEuroLines(text, fits).map { it.text }

// Перенос по словам; слово, не влезающее в строку, режется по графемам.
// Разделитель строки — то, чем она соединяется с предыдущей: "\n" для начала
// абзаца, " " для переноса по словам, "" для разрыва внутри слова.
private fun wrapEuroLines(text: String, fits: (String) -> Boolean): List<EuroWrappedLine> = buildList {
    text.split('\n').forEach { paragraph ->
        val words = paragraph.split(Regex("\\s+")).filter { it.isNotEmpty() }
        var separator = "\n"
        var current = ""
        for (word in words) {
            val candidate = if (current.isEmpty()) word else "$current $word"
            if (fits(candidate)) {
                current = candidate
                continue
            }
            if (current.isNotEmpty()) {
                add(EuroWrappedLine(current, separator))
                current = ""
                separator = " "
            }
            euroGraphemes.findAll(word).forEach { match ->
                val grapheme = match.value
                // A grapheme that does not fit even alone is still placed, so wrapping always
                // advances.
                if (current.isNotEmpty() && !fits(current + grapheme)) {
                    add(EuroWrappedLine(current, separator))
                    separator = ""
                    current = ""
                }
                current += grapheme
            }
        }
        // Every paragraph yields at least one line, so an empty paragraph stays as a blank line.
        add(EuroWrappedLine(current, separator))
    }
}
