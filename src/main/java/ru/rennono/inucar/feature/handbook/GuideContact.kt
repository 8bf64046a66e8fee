package ru.rennono.inucar.feature.handbook

import kotlinx.serialization.Serializable

@Serializable
data class GuideContact(
    val id: String,
    val title: String,
    val scope: String,
    /** Пустая строка, если телефон не задан. */
    val phone: String = "",
    val siteURL: String
) {
    /** Цифры (и ведущий `+`) из телефона. null, если цифр нет или `+` стоит не в начале. */
    val dialNumber: String?
        get() {
            // Example: "+7 (495) 123-45" becomes "+749512345"; a second `+`, as in "8+800", makes
            // the digit check below fail.
            val d = phone.filter { it in '0'..'9' || it == '+' }
            val body = d.removePrefix("+")
            if (body.isEmpty() || !body.all { it in '0'..'9' }) return null
            return d
        }
}
