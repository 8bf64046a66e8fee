package ru.rennono.inucar.feature.papers.export

import java.io.File

fun copyStoriesArchive(
    target: File,
    ready: StoriesArchive,
) {
    // Both streams are closed even if the copy throws. An existing target file is overwritten.
    ready.file.inputStream().use { input ->
        target.outputStream().use { output ->
            // Поток в поток кусками, без загрузки целиком в память.
            input.copyTo(output)
        }
    }
}
