package ru.rennono.inucar.feature.tryon

import java.time.Duration
import java.time.Instant
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Сколько примерок осталось сегодня, сколько дадут бонусом и когда дневной
 * счётчик обнулится.
 */
data class TryOnAllowance(
    val dailyLeft: Int,
    val dailyTotal: Int,
    val bonus: Int,
    /** Когда дневной счётчик обнулится. */
    val resetsAt: Instant?,
    val inviteLink: String?,
) {
    /**
     * Ссылка-приглашение, если она ведёт на наш сайт и содержит код приглашения.
     */
    val validInvite: String?
        get() = inviteLink?.takeIf { candidate ->
            val url = candidate.toHttpUrlOrNull() ?: return@takeIf false
            // HttpUrl gives https a default port of 443, so links with no port or ":443" pass.
            // HttpUrl also lowercases the host.
            url.isHttps && url.host == "app.example" && url.port == 443
                // Без логина и пароля в ссылке.
                && url.username.isEmpty() && url.password.isEmpty()
                // Без запроса и фрагмента.
                && url.query == null && url.fragment == null
                && tryOnInviteCode(candidate) != null
        }

    /**
     * Сколько миллисекунд ждать до обнуления квоты.
     *
     * `null`, если время обнуления неизвестно или уже прошло.
     */
    fun delayUntilReset(now: Instant): Long? {
        val at = resetsAt ?: return null
        // Equal instants count as passed. A remaining gap under one millisecond truncates to 0 and
        // is raised to 1.
        if (at <= now) return null
        // Не меньше миллисекунды.
        return Duration.between(now, at).toMillis().coerceAtLeast(1)
    }
}
