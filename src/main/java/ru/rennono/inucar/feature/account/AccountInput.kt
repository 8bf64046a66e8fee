/*
 * Normalises user-typed email addresses and verification codes, returning null when the input is
 * rejected.
 */
package ru.rennono.inucar.feature.account

import ru.rennono.inucar.data.EmailCodeFormat

private val emailPattern = Regex("[a-z0-9.!#$%&'*+/=?^_`{|}~-]+@[a-z0-9](?:[a-z0-9-]*[a-z0-9])?(?:\\.[a-z0-9](?:[a-z0-9-]*[a-z0-9])?)+")

fun normalizedEmail(raw: String): String? = raw.trim().lowercase().takeIf {
    it.length <= 254 && emailPattern.matches(it)
}

fun normalizedCode(raw: String, format: EmailCodeFormat, length: Int): String? = raw.trim().let { code ->
    when (format) { EmailCodeFormat.Digits -> code.takeIf { it.length == length && it.all { c -> c in '0'..'9' } }; EmailCodeFormat.Text -> code.takeIf(String::isNotEmpty) }
}
