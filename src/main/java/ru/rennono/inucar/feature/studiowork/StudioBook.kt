/*
 * Holds the studio's whole dataset as one serializable snapshot, with lookups that match ids
 * ignoring case and return the first match. Signature state for an order's naryad is derived by
 * comparing stored signatures against fingerprints computed from the current book. The order feed
 * is filtered by status and a search query, then sorted newest first.
 */
package ru.rennono.inucar.feature.studiowork

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Fields with default values may be absent from encoded data and decode to those defaults; fields
 * without defaults must be present.
 */
@Serializable
data class StudioBook(
    val formatVersion: Int,
    val company: StudioCompany = StudioCompany.empty,
    val services: List<StudioService>,
    val clients: List<StudioClient>,
    val cars: List<StudioCar>,
    val orders: List<StudioOrder>,
    val looks: List<StudioLook>,
    @Serializable(with = StudioInstantSerializer::class)
    val updatedAt: Instant,
    /** Подписи печатных форм. */
    val signatures: List<StudioSignature> = emptyList(),
    val inspections: List<StudioInspection> = emptyList(),
    val articles: List<StudioArticle> = emptyList(),
    val staff: List<StudioStaff> = emptyList(),
    val accruals: List<StudioAccrual> = emptyList(),
    val operations: List<StudioMoneyOperation> = emptyList(),
    val accounts: List<StudioMoneyAccount> = emptyList(),
    val recurring: List<StudioRecurringExpense> = emptyList(),
    val leads: List<StudioLead> = emptyList(),
    val certificates: List<StudioCertificate> = emptyList(),
) {
    /**
     * If several entries share an id differing only in case, the first in list order wins here and
     * in the lookups below.
     */
    fun client(id: String?): StudioClient? = clients.firstOrNull { it.id.equals(id, ignoreCase = true) }
    fun car(id: String?): StudioCar? = cars.firstOrNull { it.id.equals(id, ignoreCase = true) }
    fun order(id: String?): StudioOrder? = orders.firstOrNull { it.id.equals(id, ignoreCase = true) }
    /**
     * The inspection id is derived from the order id, so this looks up the inspection belonging to
     * that order.
     */
    fun inspection(orderID: String): StudioInspection? =
        inspections.firstOrNull { it.id.equals(studioInspectionID(orderID), ignoreCase = true) }
    fun staffMember(id: String): StudioStaff? = staff.firstOrNull { it.id.equals(id, ignoreCase = true) }
    fun carsFor(clientID: String?): List<StudioCar> = cars.filter { it.clientID.equals(clientID, ignoreCase = true) }

    /** Подписи наряд-заказа. */
    fun naryadSignatures(order: StudioOrder): List<StudioSignature> =
        signatures.filter { it.orderID.equals(order.id, ignoreCase = true) && it.document == StudioDocumentKind.naryad }

    /** Подпись наряда, полученная из клиентского приложения. */
    fun clientAppSignature(order: StudioOrder): StudioSignature? =
        naryadSignatures(order).firstOrNull { it.fromClientApp }

    /** Состояние подписи: подпись из клиентского приложения сверяется по отпечаткам, иначе решают все подписи наряда. */
    fun signatureState(order: StudioOrder): StudioSignatureState {
        val clientSigned = clientAppSignature(order)
        if (clientSigned != null) {
            // Either mismatch marks the signature stale, so any change to the order content or its
            // printed form after signing gives Outdated.
            val stale = clientSigned.documentFingerprint != naryadFingerprint(order, this) ||
                clientSigned.printFingerprint != naryadPrintFingerprint(order)
            return if (stale) StudioSignatureState.Outdated else StudioSignatureState.Signed
        }
        // Reached only when no client-app signature exists; the fingerprint is supplied as a
        // lambda computed from the current book.
        return studioSignatureState(naryadSignatures(order)) { naryadFingerprint(order, this) }
    }

    /** Фильтр ленты: статус и строка поиска (номер заказа или контакт клиента), новые заказы сначала. */
    fun filteredOrders(
        status: StudioOrderStatus?,
        query: String,
        displayNumber: (StudioOrder) -> String = { it.numberDigits },
    ): List<StudioOrder> {
        // The trimmed text keeps inner spaces for contact matching, while the needle drops all
        // whitespace, so " 12 34 " becomes "1234".
        val trimmed = query.trim()
        val needle = trimmed.lowercase().filterNot { it.isWhitespace() }
        val looksLikeNumber = needle.all { it in "0123456789-\u2116\u0437\u043d" }
        // For "12-34", every character is in the allowed set and the digits give 1234; an empty
        // needle yields null because no digits remain.
        val parsedNumber = if (looksLikeNumber) needle.filter { it.isDigit() }.toLongOrNull() else null
        // Maps are built once per call so each order's client and car lookups avoid scanning the
        // lists; the first entry per id matches the lookups above.
        val clientsById = clients.groupBy { it.id.lowercase() }
        val carsById = cars.groupBy { it.id.lowercase() }
        return orders
            .asSequence()
            .filter { status == null || it.status == status }
            .filter { order ->
                if (trimmed.isEmpty()) return@filter true
                if (displayNumber(order).contains(needle, ignoreCase = true)) return@filter true
                // Numeric comparison lets "0012" match order number 12 even when the display text
                // differs.
                if (parsedNumber != null && parsedNumber == order.number) return@filter true
                val client = clientsById[order.clientID.lowercase()]?.firstOrNull()
                val car = order.carID?.lowercase()?.let { carsById[it]?.firstOrNull() }
                // A missing client gives null, and a car is checked only when the order has a car
                // id.
                matchesContact(client, listOfNotNull(car), trimmed)
            }
            .sortedByDescending { it.number }
            .toList()
    }

    companion object {
        const val CurrentFormat: Int = 1

        /**
         * Only the required fields are set, so the remaining lists take their empty defaults.
         */
        fun empty(now: Instant = studioNow()): StudioBook = StudioBook(
            formatVersion = CurrentFormat,
            company = StudioCompany.empty,
            services = emptyList(),
            clients = emptyList(),
            cars = emptyList(),
            orders = emptyList(),
            looks = emptyList(),
            updatedAt = now,
        )
    }
}
