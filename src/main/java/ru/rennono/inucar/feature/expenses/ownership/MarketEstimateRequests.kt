package ru.rennono.inucar.feature.expenses.ownership

/**
 * Отслеживает последний начатый запрос оценки рыночной стоимости для каждой пары
 * аккаунт/машина.
 */
class MarketEstimateRequests {
    private val lock = Any()
    private val latest = mutableMapOf<Pair<String?, String>, Request>()

    fun begin(accountId: String?, vehicleId: String): Request = synchronized(lock) {
        val recipient = key(accountId, vehicleId)
        // Replaces any earlier entry, so older requests for this pair stop being latest.
        Request(recipient).also { latest[recipient] = it }
    }

    /**
     * Ids are lowercased, so ids differing only in case share one entry; a null account forms its
     * own key.
     */
    private fun key(accountId: String?, vehicleId: String): Pair<String?, String> =
        accountId?.lowercase() to vehicleId.lowercase()

    inner class Request(private val recipient: Pair<String?, String>) {
        /** Запрос относится к указанным аккаунту и машине. */
        fun isFor(accountId: String?, vehicleId: String): Boolean =
            recipient == key(accountId, vehicleId)

        /** Запрос — последний начатый для своего получателя. */
        fun isLatest(): Boolean = synchronized(lock) {
            // Identity check: an equal but different request does not count.
            latest[recipient] === this
        }

        /** Вызывает [write] под блокировкой, только если запрос последний и [isCurrent] вернул true. */
        fun commit(isCurrent: () -> Boolean, write: () -> Boolean): Boolean =
            synchronized(lock) {
                // Short-circuits, and all checks run under the lock, so begin cannot supersede
                // between check and write.
                latest[recipient] === this && isCurrent() && write()
            }

        fun close() {
            synchronized(lock) {
                // Removes only its own entry, so closing a superseded request keeps the newer one.
                if (latest[recipient] === this) latest.remove(recipient)
            }
        }
    }
}
