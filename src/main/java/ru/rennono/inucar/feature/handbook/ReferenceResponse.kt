package ru.rennono.inucar.feature.handbook

/** Ответ на запрос обновления справочника. */
sealed interface ReferenceResponse {
    /** Архив не изменился — обновлять нечего. */
    data object NotModified : ReferenceResponse

    /** Свежий архив и метаданные ответа. */
    data class Updated(
        val body: ByteArray,
        val hash: String,
        val etag: String,
    ) : ReferenceResponse

    /** Обновление недоступно. */
    data object Unavailable : ReferenceResponse
}
