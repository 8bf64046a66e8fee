/*
 * Three composables open PapersDestination in fixed modes: full papers, work orders only, or
 * papers opened at the policy. The two functions below save a PaperRoute for one shelf scope as
 * five strings, and read it back. Restoring returns null when the list belongs to another owner,
 * vehicle or slot, or when the route argument is malformed.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.compose.runtime.Composable
import ru.rennono.inucar.feature.tryon.tryOnCanonicalUuid

@Composable fun VehiclePapersScreen(vehicleId: String, onBack: () -> Unit, showRussianServices: Boolean = true) =
    PapersDestination(vehicleId, onBack, ordersOnly = false, showRussianServices = showRussianServices)

@Composable fun VehicleWorkOrdersScreen(vehicleId: String, onBack: () -> Unit) =
    PapersDestination(vehicleId, onBack, ordersOnly = true, showRussianServices = false)

@Composable fun VehiclePolicyReminderScreen(vehicleId: String, onBack: () -> Unit) =
    PapersDestination(vehicleId, onBack, ordersOnly = false, showRussianServices = true, openPolicy = true)

// Saved as owner, vehicle, slot, route kind and route argument; an edit is saved as the route it came from.
fun savePapersShelfRoute(scope: PapersShelfScope, route: PaperRoute): List<String> {
    // An Edit is replaced by its previous route, and a nested Edit becomes Shelf.
    val base = (route as? PaperRoute.Edit)?.previous ?: route
    val route = when (base) {
        PaperRoute.Shelf -> "Shelf" to ""; is PaperRoute.Edit -> "Shelf" to ""; PaperRoute.Storage -> "Storage" to ""
        is PaperRoute.Large -> base.type.name to (base.documentId ?: ""); is PaperRoute.Order -> "Order" to base.recordKey
        is PaperRoute.Notice -> "Notice" to base.id.toString()
    }
    return arrayListOf(scope.owner, scope.vehicle, scope.slot, route.first, route.second)
}

fun restorePapersShelfRoute(scope: PapersShelfScope, saved: List<String>): PaperRoute? {
    // A list saved for another slot fails the take(3) comparison and gives null.
    if (saved.size != 5 || saved.take(3) != listOf(scope.owner, scope.vehicle, scope.slot)) return null
    val value = saved[4]
    return when (saved[3]) {
        "Shelf" -> PaperRoute.Shelf.takeIf { value.isEmpty() }
        "Storage" -> PaperRoute.Storage.takeIf { value.isEmpty() }
        "Order" -> value.takeIf { it.isNotBlank() && it.length <= 512 }?.let(PaperRoute::Order)
        "Notice" -> tryOnCanonicalUuid(value)?.let { PaperRoute.Notice(it) }
        else -> {
            // Any other kind must exactly match a RoadType name, as written for Large routes.
            val type = RoadType.entries.firstOrNull { it.name == saved[3] } ?: return null
            // An empty argument means no document; a non-empty one that tryOnCanonicalUuid rejects
            // gives null.
            val id = if (value.isEmpty()) null else tryOnCanonicalUuid(value)?.toString() ?: return null
            PaperRoute.Large(type, id)
        }
    }
}
