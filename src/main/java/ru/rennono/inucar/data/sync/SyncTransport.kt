package ru.rennono.inucar.data.sync

/** Транспорт sync: лента записей, запись на сервер, загрузка и скачивание блобов. */
interface SyncTransport {
    /** Идентификатор аккаунта на сервере; `null` — если неизвестен. */
    val accountId: String? get() = null

    /** Страница ленты начиная с курсора [since]. */
    suspend fun page(since: String): SyncPage

    /** Записать блоб по его sha. */
    suspend fun upload(sha: String, data: ByteArray)

    /** Скачать блоб по sha. */
    suspend fun download(sha: String): ByteArray?

    /** Записать/обновить запись; результат — [PutResult]. */
    suspend fun put(record: SyncRecord): PutResult
}
