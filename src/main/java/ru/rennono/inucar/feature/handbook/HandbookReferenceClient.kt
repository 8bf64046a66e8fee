package ru.rennono.inucar.feature.handbook

/** Загрузка файла справочника; [etag] — ETag прошлого ответа. */
fun interface HandbookReferenceClient {
    /**
     * Suspends until the named file's response arrives.
     */
    suspend fun fetch(name: String, etag: String?): ReferenceResponse
}
