package ru.rennono.inucar.ui.wiring

import java.time.Instant
import ru.rennono.inucar.data.StudioStatus
import ru.rennono.inucar.data.blobs.sha256

/**
 * Кэш дедлайна архива студии по владельцу. Статус `Unavailable` не
 * перезаписывает сохранённое значение, а возвращает его. Ключ — sha256
 * владельца в нижнем регистре, чтобы регистр не создавал вторую запись.
 */
internal class StudioArchiveCache(
    private val load: (String) -> String?,
    private val store: (String, String?) -> Unit,
) {
    /**
     * A failure in load or in parsing yields null instead of throwing.
     */
    fun read(owner: String): Instant? =
        runCatching { load(key(owner))?.let(Instant::parse) }.getOrNull()

    fun accept(owner: String, status: StudioStatus): Instant? =
        when (status) {
            is StudioStatus.Available -> status.archive.also { save(owner, it) }
            StudioStatus.Unavailable -> read(owner)
        }

    fun save(owner: String, deadline: Instant?) {
        val account = key(owner)
        val value = deadline?.toString()
        // Writes only on change. Saving null when nothing is stored writes nothing.
        if (load(account) != value) store(account, value)
    }

    private fun key(owner: String) = sha256(owner.lowercase().encodeToByteArray())
}
