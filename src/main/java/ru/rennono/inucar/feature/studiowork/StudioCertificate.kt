package ru.rennono.inucar.feature.studiowork

import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.Serializable

/** Подарочный сертификат. [amountRubles] — номинал в рублях; [number] — порядковый. */
@Serializable
data class StudioCertificate(
    val id: String,
    val number: Long,
    @Serializable(with = StudioInstantSerializer::class)
    val createdAt: Instant,
    val amountRubles: Long,
    /** Кому оформлен (имя держателя). */
    val holderName: String = "",
    /** Телефон держателя. */
    val holderPhone: String = "",
    /** Срок действия; просроченный не списывается. null — бессрочный. */
    @Serializable(with = StudioDaySerializer::class)
    val validUntil: LocalDate? = null,
    val status: StudioCertificateStatus = StudioCertificateStatus.active,
    /** День погашения. null — не погашен. */
    @Serializable(with = StudioDaySerializer::class)
    val redeemedOn: LocalDate? = null,
    /** Вид сертификата: на сумму [amountRubles] или на фиксированный набор [items]. */
    val kind: StudioCertificateKind = StudioCertificateKind.amount,
    /** Состав набора. */
    val items: List<StudioCertificateItem> = emptyList(),
) {
    /** Истёк ли срок действия активного сертификата на день [today] (действителен до [validUntil] включительно). */
    fun expired(today: LocalDate): Boolean =
        status == StudioCertificateStatus.active && validUntil != null && validUntil.isBefore(today)

    /** Можно ли погасить: активен и не просрочен. */
    fun usable(today: LocalDate): Boolean = status == StudioCertificateStatus.active && !expired(today)
}
