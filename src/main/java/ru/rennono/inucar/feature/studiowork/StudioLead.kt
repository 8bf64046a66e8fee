package ru.rennono.inucar.feature.studiowork

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Лид: обращение потенциального клиента до появления записи. У лида нет оснастки, только
 * контакт и воронка.
 */
@Serializable
data class StudioLead(
    val id: String,
    @Serializable(with = StudioInstantSerializer::class) val createdAt: Instant,
    val name: String = "",
    val phone: String = "",
    /** Что обсуждали: марка и модель — словом, без жёсткой связки с зарегистрированной машиной. */
    val car: String = "",
    val source: StudioLeadSource = StudioLeadSource.other,
    val comment: String = "",
    val stage: StudioLeadStage = StudioLeadStage.new,
    /** Причина отказа — только при стадии `lost`; пустое значение в JSON не пишется. */
    val lostReason: String? = null,
    /** Связанный клиент, если есть. */
    val clientID: String? = null,
) {
    /** Достаточно ли, чтобы с лидом было с кем связаться: имя или телефон с цифрами. */
    val valid: Boolean get() = name.isNotBlank() || phone.any { it in '0'..'9' }

    /** Канонизация для сохранения: без краевых пробелов, причина отказа — только при `lost`. */
    fun normalized(): StudioLead = copy(
        name = name.trim(),
        phone = phone.trim(),
        car = car.trim(),
        comment = comment.trim(),
        lostReason = lostReason?.takeIf { stage == StudioLeadStage.lost }?.trim(),
    )

    /** Подпись лида: имя, а без него — телефон, а если нет и его — `unnamed`. */
    fun title(unnamed: String): String = name.trim().ifEmpty { phone.trim() }.ifEmpty { unnamed }
}
