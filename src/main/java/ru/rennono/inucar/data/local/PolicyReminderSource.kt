package ru.rennono.inucar.data.local

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import ru.rennono.inucar.data.sync.SyncRecord

/**
 * Ссылка на исходную запись полиса, из которой строится напоминание о страховке.
 * Данные берутся из `meta.policy` записи полиса; удалённая запись или запись без
 * `meta.policy` даёт пустой источник.
 */
@Serializable
data class PolicyReminderSource(
    val vehicleId: String? = null,
    val recordId: String? = null,
    val endDate: String? = null,
    val insurer: String? = null,
) {
    companion object {
        fun from(header: SyncRecord?): PolicyReminderSource {
            // A deleted header is treated like a missing one and yields an empty source.
            val meta = if (header != null && !header.deleted) header.payload?.get("meta") else null
            val policy = (meta as? JsonObject)?.get("policy") as? JsonObject
                ?: return PolicyReminderSource()
            // A missing key, a nested object or array, or a JSON null all read as null.
            fun field(key: String) = (policy[key] as? JsonPrimitive)?.contentOrNull
            // Дата окончания учитывается, только если у полиса есть номер, фото или вложение.
            val hasIdentity = listOf("number", "photoFileName", "attachmentFileName")
                .any { !field(it).isNullOrEmpty() }
            // A blank vehicleId becomes null, but an empty recordId is kept as is; insurer is cut
            // to its first 60 characters.
            return PolicyReminderSource(
                vehicleId = field("vehicleId")?.takeIf { it.isNotBlank() },
                recordId = field("id"),
                endDate = field("endDate")?.takeIf { hasIdentity },
                insurer = field("insurer")?.take(60),
            )
        }
    }
}
