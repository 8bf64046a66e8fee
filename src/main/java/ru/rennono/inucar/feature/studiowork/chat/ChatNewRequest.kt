/*
 * Describes a request to open a chat with one to five studios, with vehicle text, title/value
 * details, optional comment, phone, job id and before/after attachments. valid() checks each
 * field's limits, then encodes the request through body() to check the wire size.
 */
package ru.rennono.inucar.feature.studiowork.chat

import ru.rennono.inucar.feature.studios.studioIdPattern

import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import ru.rennono.inucar.feature.studiowork.team.studioUuid

/**
 * Each instance built without an operationId gets its own random UUID string.
 */
@Serializable
data class ChatNewRequest(
    val studioIds: List<String>,
    val vehicle: String,
    val details: List<ChatDetail>,
    val comment: String? = null,
    val phone: String? = null,
    val jobId: String? = null,
    val before: String? = null,
    val after: String? = null,
    val operationId: String = UUID.randomUUID().toString(),
) {
    /**
     * The && chain short-circuits, so body() is encoded only after the cheaper checks pass. A null
     * comment is checked as an empty, optional string.
     */
    fun valid(): Boolean = studioIds.size in 1..5 &&
        studioIds.all { studioIdPattern.matches(it) } &&
        studioIds.distinct().size == studioIds.size &&
        chatTextValid(vehicle, 160, required = true) &&
        details.size <= 24 &&
        details.all { chatTextValid(it.title, 80, required = true) && chatTextValid(it.value, 240, required = true) } &&
        chatTextValid(comment ?: "", 500) &&
        validQuotePhone(phone) &&
        (jobId == null || studioUuid(jobId) != null) &&
        // Upper bound on the encoded length of each attachment
        listOfNotNull(before, after).all { it.length <= 2796204 } &&
        chatBodyFits(body().toString())

    /**
     * Uses the generated serializer with chatWireJson, so the result holds every constructor
     * property, operationId included.
     */
    fun body(): JsonObject = chatWireJson.encodeToJsonElement(serializer(), this).jsonObject
}
