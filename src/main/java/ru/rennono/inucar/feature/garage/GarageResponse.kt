/*
 * Holds an HTTP status code and body, and hands out the body only for statuses 200 through 299.
 */
package ru.rennono.inucar.feature.garage

import java.io.IOException

data class GarageResponse(
    val code: Int,
    val body: String,
) {
    // Всё вне 2xx — ошибка.
    fun successfulBody(): String {
        // For example, code 204 returns the body, while 304 throws IOException("HTTP 304").
        if (code !in 200..299) throw IOException("HTTP $code")
        return body
    }
}
