package ru.rennono.inucar.feature.service

/** Буфер текста с потолком в 262144 знака: текст сверх него не добавляется. */
internal class OfficeText {
    private val lines = StringBuilder()

    fun append(text: String) {
        // Throws instead of truncating once the total would pass 262144 chars.
        require(text.length <= 262144 - lines.length)
        lines.append(text)
    }

    fun value() = lines.toString()
}
