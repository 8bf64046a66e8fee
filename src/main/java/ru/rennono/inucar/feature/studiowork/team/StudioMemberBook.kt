/*
 * Bundles a member's orders, clients, cars and paid sums per order id, hiding totals and balances
 * from masters; lookups match ids case-insensitively.
 */
package ru.rennono.inucar.feature.studiowork.team

data class StudioMemberBook(
    val info: StudioMemberInfo,
    val orders: List<MemberOrder>,
    val clients: List<MemberClient>,
    val cars: List<MemberCar>,
    val orderPayments: Map<String, Long>,
) {
    /** Мастеру сумма заказа не показывается; для него null. */
    fun total(order: MemberOrder): Long? =
        if (info.role == StudioTeamRole.master) null else order.total

    fun remaining(order: MemberOrder): Long? {
        val t = total(order) ?: return null
        // An order with no recorded payment counts as 0 paid.
        val paid = orderPayments[order.id] ?: 0L
        return try {
            // Total 5000 minus paid 1200 gives 3800; overflow returns null instead of wrapping.
            Math.subtractExact(t, paid)
        } catch (_: Throwable) {
            null
        }
    }

    fun client(id: String?): MemberClient? =
        clients.firstOrNull { it.id.equals(id, ignoreCase = true) }

    fun car(id: String?): MemberCar? =
        cars.firstOrNull { it.id.equals(id, ignoreCase = true) }
}
