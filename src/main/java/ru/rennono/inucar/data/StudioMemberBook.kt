/*
 * Bundles a member's orders, clients, cars and payments; looks up clients and cars by id ignoring
 * case.
 */
package ru.rennono.inucar.data

data class StudioMemberBook(
    val role: StudioMemberRole,
    val sortedOrders: List<StudioMemberOrder>,
    val clients: List<StudioMemberClient>,
    val cars: List<StudioMemberCar>,
    private val payments: Map<String, Long>,
) {
    fun remainingRubles(order: StudioMemberOrder): Long? {
        if (role == StudioMemberRole.Master) return null
        val total = order.totalRubles ?: return null
        // Payments are keyed by lowercased order id; none recorded counts as zero, so a 5000 total
        // leaves 5000.
        return total - (payments[order.id.lowercase()] ?: 0L)
    }

    fun client(id: String?) = clients.firstOrNull { it.id.equals(id, ignoreCase = true) }

    fun car(id: String?) = cars.firstOrNull { it.id.equals(id, ignoreCase = true) }
}
