/*
 * Wraps one block object from a story's blocks array; each field is optional text read via textAt.
 */
package ru.rennono.inucar.feature.papers.stories

import kotlinx.serialization.json.JsonObject

import ru.rennono.inucar.feature.papers.documents.textAt

/** Блок ленты сторис. */
data class StoryBlock(val fields: JsonObject) {
    val type: String? get() = fields.textAt("kind")
    val text: String? get() = fields.textAt("text")
    /**
     * These three ids feed Story.mediaIds.
     */
    val photo: String? get() = fields.textAt("mediaID")
    val before: String? get() = fields.textAt("beforeID")
    val after: String? get() = fields.textAt("afterID")
}
