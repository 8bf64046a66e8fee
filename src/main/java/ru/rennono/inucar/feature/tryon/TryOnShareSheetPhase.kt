package ru.rennono.inucar.feature.tryon

import java.time.Instant

/** Стадия листа соцсетей. */
enum class TryOnShareSheetPhase {
    Idle,
    Requested,
    Visible,
    Choosing,
    ;

    /**
     * Переход стадии по статусу. Из [Requested] и [Visible] после окончания
     * ожидания: живая ссылка — [Visible]; ошибка, истёкшая ссылка или
     * отсутствие квитанции — [Idle]. В остальных случаях стадия не меняется.
     */
    fun resolve(status: TryOnShareStatus, now: Instant = Instant.now()): TryOnShareSheetPhase {
        if ((this == Requested || this == Visible) && !status.waiting) {
            val link = status.link
            if (link != null && link.unexpired(now)) return Visible
            // A non-null link here has already expired, so the sheet closes; a status with nothing
            // set keeps the phase.
            if (status.error != null || status.link != null || status.receiptMissing) return Idle
        }
        return this
    }

    /**
     * Сверка ссылки. Ссылка видна только на стадии [Visible], истёкшая — никогда.
     */
    fun visibleLink(status: TryOnShareStatus, now: Instant = Instant.now()): TryOnShareLink? {
        val link = status.link ?: return null
        // Expiry is rechecked on each read, since the phase can stay Visible after the link
        // lapses.
        return link.takeIf { this == Visible && it.unexpired(now) }
    }

    /**
     * Order must match restore: owner, renderId, then the enum name.
     */
    fun save(owner: String, renderId: String): List<String> = listOf(owner, renderId, name)

    companion object {
        /**
         * Восстановление сохранённой стадии под тем же owner и renderId. При
         * любом их изменении или неизвестном имени стадии возвращается null.
         */
        fun restore(
            saved: List<String>,
            owner: String,
            renderId: String,
        ): TryOnShareSheetPhase? =
            if (saved.size == 3 && saved[0] == owner && saved[1] == renderId) {
                // Matched by name, so renaming an entry makes older saves restore as null.
                entries.find { it.name == saved[2] }
            } else {
                null
            }
    }
}
