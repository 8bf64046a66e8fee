/*
 * Stores feed snapshots in one file as kotlinx JSON. Writes go through writeJournalFile, and reads
 * pick the decoder from the text's first non-blank character.
 */
package ru.rennono.inucar.feature.papers.journal

import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Файловый кэш снимка ленты. Старый формат — JSON-массив строк — читается как снимок с одними телами.
 */
class JournalNewsCache(private val file: File) {
    fun read(): JournalFeedSnapshot {
        // readText throws if the file is missing or unreadable.
        val text = file.readText()
        // A leading bracket means a top-level array, which the snapshot decoder would reject.
        if (text.trimStart().startsWith("[")) {
            return JournalFeedSnapshot(Json.decodeFromString(ListSerializer(String.serializer()), text))
        }
        return Json.decodeFromString(JournalFeedSnapshot.serializer(), text)
    }

    fun write(snapshot: JournalFeedSnapshot) {
        writeJournalFile(file, Json.encodeToString(JournalFeedSnapshot.serializer(), snapshot))
    }
}
