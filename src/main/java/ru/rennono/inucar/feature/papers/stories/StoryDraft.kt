/*
 * Holds the editable fields of a story page and round-trips them through JSON. json writes each
 * field under a fixed name, and fromJson reads the same names back into a new draft.
 */
package ru.rennono.inucar.feature.papers.stories

import java.time.LocalDate
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.rennono.inucar.feature.papers.documents.textAt

/** An in-progress story page, carried through the wizard. */
data class StoryDraft(
    val kind: StoryKind = StoryKind.REPAIR,
    val date: LocalDate = LocalDate.now(),
    val title: String = "",
    val note: String = "",
    val price: String = "",
    val mileage: String = "",
) {
    /** Serialises the draft; read back by [fromJson]. */
    fun json(): JsonObject =
        buildJsonObject {
            // The kind is stored by its key, so fromKey turns an unknown or absent key into OTHER
            // when read back.
            put("kind", kind.key)
            // LocalDate.toString gives ISO-8601 text, which LocalDate.parse in fromJson accepts.
            put("date", date.toString())
            put("title", title)
            put("note", note)
            put("price", price)
            put("mileage", mileage)
        }

    companion object {
        fun fromJson(json: JsonObject): StoryDraft {
            val kind = StoryKind.fromKey(json.textAt("kind"))
            // Unlike the text fields, the date gets no fallback; parse throws on text it cannot
            // read.
            val date = java.time.LocalDate.parse(json.textAt("date"))
            // Absent text fields become empty strings, matching the constructor defaults.
            val title = json.textAt("title").orEmpty()
            val note = json.textAt("note").orEmpty()
            val price = json.textAt("price").orEmpty()
            val mileage = json.textAt("mileage").orEmpty()
            return StoryDraft(kind, date, title, note, price, mileage)
        }
    }
}
