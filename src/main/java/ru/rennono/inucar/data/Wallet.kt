package ru.rennono.inucar.data

import java.time.Instant
import java.time.format.DateTimeParseException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import ru.rennono.inucar.ui.shell.tryOnInvite

// Кошелёк бесед. Поля дневной квоты примерок (`daily_*`, `bonus`, `resets_at`,
// `invite_link`, `invited_count`) шлёт только новый сервер; у старого их нет,
// поэтому все они nullable.
@Serializable
data class Wallet(
    val rendersLeft: Int,
    val renderCost: Int,
    val available: Int,
    val reserved: Int = 0,
    val spent: Int = 0,
    val welcomeGrantPending: Boolean = false,
    /** Дневной допуск примерок; null — сервер его не прислал. */
    @SerialName("daily_left")
    private val dailyLeft: Int? = null,
    @SerialName("daily_total")
    private val dailyTotal: Int? = null,
    private val bonus: Int? = null,
    @SerialName("resets_at")
    private val resetsAt: String? = null,
    @SerialName("invite_link")
    private val inviteLink: String? = null,
    @SerialName("invited_count")
    private val invitedCount: Int? = null,
) {
    /**
     * Дневной допуск примерок в типизированном виде. null, если какое-то поле
     * отсутствует, значения вне допустимых границ, ссылка-приглашение не проходит
     * строгую проверку или `resets_at` не разбирается как Instant.
     */
    internal val allowance: TryOnAllowance?
        get() {
            // Any missing field yields null, while hasAllowance stays true whenever daily_left was
            // sent.
            val left = dailyLeft ?: return null
            val bonusCount = bonus ?: return null
            val resetsAtText = resetsAt ?: return null
            // A link that does not parse as an HTTP(S) URL gives null here instead of throwing.
            val url = inviteLink?.toHttpUrlOrNull() ?: return null
            val invited = invitedCount ?: return null
            val total = dailyTotal
            // Total must be exactly 5. Bonus is capped at Int.MAX_VALUE - total so that total +
            // bonus cannot overflow: with total 5, bonus may reach 2147483642.
            if (total == null || total != 5 ||
                left < 0 || left > total ||
                bonusCount < 0 || bonusCount > Int.MAX_VALUE - total ||
                invited < 0 ||
                !url.isHttps || url.host != "app.example" || url.port != 443 ||
                url.username.isNotEmpty() || url.password.isNotEmpty() ||
                url.query != null || url.fragment != null ||
                tryOnInvite(url.toString()) == null
            ) {
                return null
            }
            // An unparseable reset time drops the whole allowance rather than letting the
            // exception escape.
            val instant = try {
                Instant.parse(resetsAtText)
            } catch (e: DateTimeParseException) {
                return null
            }
            // Stores the URL's normalized text, not the raw server string.
            return TryOnAllowance(left, total, bonusCount, instant, url.toString(), invited)
        }

    /** Сервер прислал дневной допуск (даже если он не прошёл проверку). */
    internal val hasAllowance: Boolean
        get() = dailyLeft != null
}
