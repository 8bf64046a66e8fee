/*
 * Reads PDF syntax from a Latin-1 string at a movable position. token skips whitespace and
 * comments and cuts out the next lexical unit. value builds arrays, dictionaries, references and
 * atoms from those tokens, recursing for nested values. streamStart finds where stream data
 * begins. Every read advances the shared position, and peek and reference save and restore it to
 * look ahead. Malformed input goes to pdfRequire or invalidPdf.
 */
package ru.rennono.inucar.feature.studiowork

/**
 * Tokenizer and object reader over PDF text decoded as ISO-8859-1, so an index is a byte offset.
 * Strings "(...)" and "<hex>" come back as one token with their delimiters; "[", "]", "<<" and
 * ">>" are tokens of their own; comments are skipped.
 */
internal class PdfSyntax(private val text: String, private var position: Int) {

    /**
     * Whitespace and comments are skipped first, so trailing comments count as no token.
     */
    fun hasToken(): Boolean {
        skipSpace()
        return position < text.length
    }

    fun token(): String {
        skipSpace()
        pdfRequire(position < text.length)
        val start = position
        when (text[position]) {
            '(' -> {
                // depth counts open parentheses, starting at 0 so the opening "(" raises it to 1.
                // A backslash skips the next character, so an escaped parenthesis is not counted.
                // For example, "(a(b)c)" ends after its last ")".
                var depth = 0
                while (position < text.length) {
                    when (text[position]) {
                        '\\' -> position++
                        '(' -> depth++
                        ')' -> if (--depth == 0) return text.substring(start, ++position)
                    }
                    position++
                }
                // The text ran out before the string closed.
                invalidPdf()
            }
            '<' -> {
                if (text.getOrNull(position + 1) == '<') {
                    position += 2
                    return "<<"
                }
                // A hex string ends at the first ">". indexOf returns -1 when there is none, which
                // pdfRequire rejects.
                val end = text.indexOf('>', position)
                pdfRequire(end > 0)
                position = end + 1
                return text.substring(start, position)
            }
            '>' -> {
                // A single ">" only closes a hex string, so anywhere else it must be the first
                // half of ">>".
                pdfRequire(text.getOrNull(position + 1) == '>')
                position += 2
                return ">>"
            }
            '[', ']', '{', '}' -> {
                position++
                return text.substring(start, position)
            }
            '/' -> {
                position++
                while (position < text.length && !text[position].isSpace() && !text[position].isDelimiter()) position++
                return text.substring(start, position)
            }
            else -> {
                // Numbers and keywords run up to the next whitespace or delimiter.
                while (position < text.length && !text[position].isSpace() && !text[position].isDelimiter()) position++
                pdfRequire(position > start)
                return text.substring(start, position)
            }
        }
    }

    fun expect(expected: String) {
        pdfRequire(token() == expected)
    }

    /** Reads one object; "id gen R" becomes a [PdfReference]. Nesting is capped at 64 levels. */
    fun value(): PdfValue = value(0)

    /**
     * depth bounds recursion on deeply nested input. Each array element and dictionary value is
     * read at depth + 1.
     */
    private fun value(depth: Int): PdfValue {
        pdfRequire(depth < 64)
        val token = token()
        return when (token) {
            "[" -> {
                val values = ArrayList<PdfValue>()
                while (true) {
                    // The next token is peeked so that "]" is consumed here and not passed to
                    // value, which rejects it.
                    if (peek() == "]") {
                        token()
                        break
                    }
                    values += value(depth + 1)
                }
                PdfArray(values)
            }
            "<<" -> {
                val values = LinkedHashMap<String, PdfValue>()
                while (true) {
                    // Keys must be names. The slash is dropped, so "/Type" is stored as "Type",
                    // and a repeated key keeps its last value.
                    val key = token()
                    if (key == ">>") break
                    pdfRequire(key.startsWith("/"))
                    values[key.drop(1)] = value(depth + 1)
                }
                PdfDictionary(values)
            }
            "]", ">>" -> invalidPdf()
            else -> reference(token) ?: PdfAtom(token)
        }
    }

    private fun reference(first: String): PdfReference? {
        // Only a token made entirely of digits can start a reference, so "+5" or "5.0" stays an
        // atom.
        val id = first.toIntOrNull()?.takeIf { it >= 0 && first.all(Char::isDigit) } ?: return null
        val saved = position
        // runCatching turns a failed read at the end of the text into "not a reference".
        val generation = runCatching { token() }.getOrNull()?.takeIf { it.all(Char::isDigit) }?.toIntOrNull()
        if (generation != null && runCatching { token() }.getOrNull() == "R") return PdfReference(id, generation)
        // The position is restored so that "5 0" without R stays two atoms. For example, "[5 0 R
        // 7]" yields a reference and then the atom 7.
        position = saved
        return null
    }

    private fun peek(): String {
        val saved = position
        return token().also { position = saved }
    }

    /** Offset of the stream data right after the "stream" keyword and its end of line. */
    fun streamStart(): Int {
        // The stream keyword must be followed by CRLF or LF. A lone CR is rejected.
        if (text.startsWith("\r\n", position)) return position + 2
        pdfRequire(text.getOrNull(position) == '\n')
        return position + 1
    }

    private fun skipSpace() {
        while (position < text.length) {
            val character = text[position]
            when {
                // A comment is skipped up to its line end, which the next pass then consumes as
                // whitespace.
                character.isSpace() -> position++
                character == '%' -> while (position < text.length && text[position] != '\n' && text[position] != '\r') position++
                else -> return
            }
        }
    }

    /**
     * The PDF whitespace set, which includes NUL and form feed.
     */
    private fun Char.isSpace(): Boolean = this in "\u0000\t\n\u000C\r "

    private fun Char.isDelimiter(): Boolean = this in "()<>[]{}/%"
}
