/*
 * Counts leads per stage and books a lead into a StudioBook without changing it. Booking reuses
 * the lead's client or creates one, does the same for a car matched by normalised title, marks the
 * lead booked, and returns the copied book with the chosen client and car IDs.
 */
package ru.rennono.inucar.feature.studiowork

import java.time.Instant

fun studioLeadCounts(leads: List<StudioLead>): Map<StudioLeadStage, Int> {
    val counts = leads.groupingBy { it.stage }.eachCount()
    // Every stage appears in the map, with 0 where no lead has it.
    return StudioLeadStage.entries.associateWith { counts[it] ?: 0 }
}

fun studioBookLead(
    book: StudioBook,
    lead: StudioLead,
    unnamed: String,
    defaultComment: String,
    now: Instant,
): Pair<StudioBook, StudioLeadBooking> {
    // Falls back to a phone match when clientID is absent or unknown.
    val existingClient = book.client(lead.clientID) ?: studioDuplicateClient(book.clients, lead.phone, null)
    var nextClients = book.clients
    val client = existingClient ?: StudioClient(
        id = studioID(),
        createdAt = now,
        name = lead.title(unnamed),
        phone = lead.phone,
        comment = lead.comment.ifEmpty { defaultComment },
    ).also { nextClients = nextClients + it }

    // Collapses whitespace and lowercases, so " Kia   Rio " becomes "kia rio"; a blank car gives
    // "" and skips matching.
    val carKey = lead.car.trim().split(Regex("\\s+")).filter(String::isNotEmpty).joinToString(" ").lowercase()
    val existingCar = if (carKey.isNotEmpty()) {
        book.carsFor(client.id).firstOrNull { car ->
            car.title.split(Regex("\\s+")).joinToString(" ").lowercase() == carKey
        }
    } else {
        null
    }
    var nextCars = book.cars
    // Without a match, the first word becomes brand and the rest model: "Kia Rio X" gives brand
    // Kia, model "Rio X"; a blank car yields no car.
    val car = existingCar ?: lead.car
        .trim()
        .split(Regex("\\s+"))
        .filter(String::isNotEmpty)
        .takeIf(List<String>::isNotEmpty)
        ?.let { words ->
            StudioCar(
                id = studioID(),
                clientID = client.id,
                createdAt = now,
                brand = words.first(),
                model = words.drop(1).joinToString(" "),
                plate = "",
                vin = "",
                color = "",
            )
        }
        ?.also { nextCars = nextCars + it }

    val nextLeads = book.leads.map { item ->
        if (item.id.equals(lead.id, ignoreCase = true)) {
            // Copies the passed lead, not the stored item, and clears any lost reason.
            lead.copy(stage = StudioLeadStage.booked, lostReason = null, clientID = client.id)
        } else {
            item
        }
    }
    return book.copy(clients = nextClients, cars = nextCars, leads = nextLeads) to
        StudioLeadBooking(client.id, car?.id)
}
