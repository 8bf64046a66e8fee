package ru.rennono.inucar.feature.studiowork

import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Прочитать фото с диска.
 *
 * Возвращает `null`, если фото нет или чтение не удалось.
 */
fun readPhotoBytes(photo: File?): suspend (CoroutineScope) -> ByteArray? = {
    photo?.let { file -> runCatching { file.readBytes() }.getOrNull() }
}
