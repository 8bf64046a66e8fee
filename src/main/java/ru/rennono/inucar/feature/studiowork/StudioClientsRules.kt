/*
 * Holds the search, duplicate-phone, preselection, masking and monthly summary rules for studio
 * clients and cars. Text matching lowercases both sides and treats ё as е; plate matching compares
 * normalized plates as substrings; phone matching uses the last ten digits. Id comparisons ignore
 * case.
 */
package ru.rennono.inucar.feature.studiowork

import java.time.YearMonth
import java.time.ZoneId
import java.util.Locale

fun matchesContact(client: StudioClient?, cars: List<StudioCar>, search: String): Boolean {
    // A blank search matches all; a null client can still match through its cars.
    if (search.isBlank()) return true
    if (client != null && studioMatchesClient(client, cars, search)) return true
    return cars.any { car -> studioMatchesCar(car, client, search) }
}

fun studioMatchesClient(client: StudioClient, cars: List<StudioCar>, search: String): Boolean {
    val query = search.trim()
    if (query.isEmpty()) return true
    if (studioMatchesText(query, client.name, client.organization, client.comment)) return true
    // Drops a leading 7 or 8, so "+7 912" yields "912"; fewer than three remaining digits never
    // match by phone.
    val rawDigits = query.filter { it in '0'..'9' }.let { if (it.startsWith('7') || it.startsWith('8')) it.drop(1) else it }
    if (rawDigits.length >= 3 && studioPhoneSuffix(client.phone).contains(rawDigits)) return true
    return cars.any { car -> studioMatchesPlate(car.plate, query) }
}

fun studioMatchesCar(car: StudioCar, owner: StudioClient?, search: String): Boolean {
    val query = search.trim()
    return query.isEmpty() ||
        studioMatchesText(query, car.brand, car.model, car.title, car.vin, owner?.name, owner?.organization) ||
        studioMatchesPlate(car.plate, query)
}

private fun studioMatchesText(query: String, vararg fields: String?): Boolean {
    val needle = query.lowercase(Locale.ROOT).replace('ё', 'е')
    // Null fields are skipped; "ёж" finds "Ежов" as a substring.
    return fields.any { value -> value?.lowercase(Locale.ROOT)?.replace('ё', 'е')?.contains(needle) == true }
}

private fun studioMatchesPlate(plate: String?, query: String): Boolean {
    val needle = studioNormalizePlate(query) ?: return false
    val haystack = studioNormalizePlate(plate) ?: return false
    return haystack.contains(needle)
}

// Latin letters that look like Cyrillic ones are mapped to Cyrillic so both spellings of a plate match.
fun studioNormalizePlate(plate: String?): String? {
    val latinToCyrillic = mapOf(
        'A' to 'А', 'B' to 'В', 'E' to 'Е', 'K' to 'К', 'M' to 'М', 'H' to 'Н',
        'O' to 'О', 'P' to 'Р', 'C' to 'С', 'T' to 'Т', 'Y' to 'У', 'X' to 'Х'
    )
    // "a 123 bc-77" becomes "А123ВС77"; output is capped at 12 characters and empty becomes null,
    // which fails the match.
    val normalized = plate
        ?.uppercase(Locale.ROOT)
        ?.filterNot { it.isWhitespace() || it == '-' || it == '_' }
        ?.map { ch -> latinToCyrillic[ch] ?: ch }
        ?.joinToString("")
        ?.take(12)
    return normalized?.takeIf(String::isNotEmpty)
}

/**
 * "+7 (912) 345-67-89" and "8 912 345 67 89" both give "9123456789".
 */
private fun studioPhoneSuffix(phone: String): String =
    phone.filter { it in '0'..'9' }.takeLast(10)

fun studioDuplicateClient(clients: List<StudioClient>, phone: String, exceptId: String?): StudioClient? {
    // exceptId lets an edited client skip itself; a phone without digits never finds a duplicate.
    val suffix = studioPhoneSuffix(phone)
    if (suffix.isEmpty()) return null
    return clients.firstOrNull { !it.id.equals(exceptId, ignoreCase = true) && studioPhoneSuffix(it.phone) == suffix }
}

fun studioInitialCar(cars: List<StudioCar>, ownerId: String?, requestedCarId: String?): String? {
    val ownerCars = cars.filter { it.clientID.equals(ownerId, ignoreCase = true) }
    // Without a requested id, preselects only when the owner has exactly one car; a requested id
    // counts only if it belongs to that owner.
    return if (requestedCarId == null) {
        ownerCars.singleOrNull()?.id
    } else {
        ownerCars.firstOrNull { it.id.equals(requestedCarId, ignoreCase = true) }?.id
    }
}

fun studioMaskedPhone(phone: String): String {
    val digits = phone.filter(Char::isDigit)
    // "9123456789" gives "•• 67-89"; shorter input is returned unchanged, or a dash when empty.
    if (digits.length < 4) return phone.ifEmpty { "—" }
    val tail = digits.takeLast(4)
    return "•• ${tail.take(2)}-${tail.takeLast(2)}"
}

fun studioClientsOverview(book: StudioBook, month: YearMonth, zone: ZoneId = ZoneId.systemDefault()): StudioClientsOverview {
    // Clients with at least one order are buyers; two or more also make them repeat.
    val ordersByClient = book.orders.groupingBy { it.clientID.lowercase(Locale.ROOT) }.eachCount()
    val counts = book.clients.map { ordersByClient[it.id.lowercase(Locale.ROOT)] ?: 0 }
    return StudioClientsOverview(
        total = book.clients.size,
        newThisMonth = book.clients.count { YearMonth.from(it.createdAt.atZone(zone)) == month },
        buyers = counts.count { it > 0 },
        repeat = counts.count { it >= 2 }
    )
}

fun studioCarsOverview(book: StudioBook, month: YearMonth, zone: ZoneId = ZoneId.systemDefault()): StudioCarsOverview {
    // A car counts as looked when any look refers to its id.
    val lookedCarIds = book.looks.map { it.carID.lowercase(Locale.ROOT) }.toSet()
    val newThisMonth = book.cars.count { YearMonth.from(it.createdAt.atZone(zone)) == month }
    return StudioCarsOverview(
        book.cars.size,
        newThisMonth,
        book.cars.count { it.id.lowercase(Locale.ROOT) in lookedCarIds }
    )
}
