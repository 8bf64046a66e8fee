/*
 * Turns a team member's server reply into a StudioMemberBook, and supplies the board rules and the
 * request body for that member. decodeMemberBook reads the member info from the reply's top level
 * and the lists from its "book" object. A master role narrows what is kept. memberSections and
 * memberNext decide what the UI offers each role. memberAdvanceBody builds the request that moves
 * an order one stage on.
 */
package ru.rennono.inucar.feature.studiowork.team

import java.io.IOException
import java.time.LocalDate
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put
import ru.rennono.inucar.R
import ru.rennono.inucar.data.apiJson
import ru.rennono.inucar.feature.studiowork.StudioOrderStatus
import ru.rennono.inucar.feature.studiowork.settings.long_
import ru.rennono.inucar.feature.studiowork.settings.obj
import ru.rennono.inucar.feature.studiowork.settings.objects
import ru.rennono.inucar.feature.studiowork.settings.string

/** The sections a role sees: a master only gets the orders. */
fun memberSections(role: StudioTeamRole): List<StudioMemberSection> =
    if (role == StudioTeamRole.master) listOf(StudioMemberSection.Orders) else StudioMemberSection.entries

/**
 * The one forward step on the board. Issuing is never offered to a master,
 * and for anyone else only once [remaining] is known and not positive.
 */
fun memberNext(status: StudioOrderStatus, role: StudioTeamRole, remaining: Long?): StudioOrderStatus? {
    val next = status.next ?: return null
    // Only the step into issued is gated. For example, a non-master with remaining 0 gets issued,
    // while remaining 150 or null gets null; a master always gets null here.
    if (next == StudioOrderStatus.issued &&
        (role == StudioTeamRole.master || remaining == null || remaining > 0)
    ) return null
    return next
}

/**
 * The when is exhaustive, so adding a status will not compile until its title resource is mapped
 * here.
 */
fun memberStatusTitle(status: StudioOrderStatus): Int = when (status) {
    StudioOrderStatus.new -> R.string.swb_order_new
    StudioOrderStatus.inWork -> R.string.swb_order_in_work
    StudioOrderStatus.ready -> R.string.swb_order_ready
    StudioOrderStatus.issued -> R.string.swb_order_issued
}

/**
 * The book read off a reply. In master mode issued orders, discounts,
 * payments and some line and client fields are dropped.
 */
fun decodeMemberBook(reply: JsonObject): StudioMemberBook {
    val me = apiJson.decodeFromJsonElement(StudioMemberInfo.serializer(), reply)
    // A reply with no "book" object fails as IOException rather than yielding an empty book.
    val book = reply.obj("book") ?: throw IOException()
    val masterMode = me.role == StudioTeamRole.master

    // An order missing a parsable id or number, or carrying an unknown status name, is dropped on
    // its own without failing the whole book.
    val orders = book.objects("orders").mapNotNull { o ->
        studioUuid(o.string("id"))?.let { id ->
            val number = o.long_("number") ?: return@mapNotNull null
            val status = StudioOrderStatus.entries.firstOrNull { it.name == o.string("status") }
                ?: return@mapNotNull null
            // Issued orders are removed before they are built, so a master's list never contains
            // them.
            if (masterMode && status == StudioOrderStatus.issued) return@mapNotNull null
            MemberOrder(
                id = id,
                number = number,
                status = status,
                clientID = o.string("clientID"),
                carID = o.string("carID"),
                note = o.string("note").orEmpty(),
                acceptedOn = studioInstant(o.string("acceptedOn")),
                dueOn = studioInstant(o.string("dueOn")),
                lines = o.objects("lines").mapNotNull { l ->
                    studioUuid(l.string("id"))?.let {
                        // A line that fails to decode becomes null and is skipped, so one
                        // malformed line loses only itself, not its order.
                        runCatching { apiJson.decodeFromJsonElement(MemberLine.serializer(), l) }.getOrNull()
                    }
                }.map { line -> if (masterMode) line.copy(priceRubles = null) else line },
                discountRubles = o.long_("discountRubles").takeIf { !masterMode },
            )
        }
    }.sortedWith(
        // In-work first, then new, the rest by status order; newest number first within a group.
        compareBy<MemberOrder> {
            // For example, in-work orders 15 and 12 sort as 15 then 12, both ahead of any new
            // order.
            when (it.status) {
                StudioOrderStatus.inWork -> 0
                StudioOrderStatus.new -> 1
                else -> it.status.ordinal
            }
        }.thenByDescending { it.number }
    )

    // Clients follow the same pattern as lines: a bad id or a failed decode drops just that
    // client. For a master, the phone is blanked before sorting by name.
    val clients = book.objects("clients").mapNotNull { c ->
        studioUuid(c.string("id"))?.let {
            runCatching { apiJson.decodeFromJsonElement(MemberClient.serializer(), c) }.getOrNull()
        }
    }.map { c -> if (masterMode) c.copy(phone = null) else c }.sortedBy { it.name }

    val cars = book.objects("cars").mapNotNull { c ->
        studioUuid(c.string("id"))?.let {
            runCatching { apiJson.decodeFromJsonElement(MemberCar.serializer(), c) }.getOrNull()
        }
    }.sortedBy { it.title }

    // Keys are lowercased order ids, so lookups must lowercase too. For example, incomes of 500
    // and 300 for "ABC" give "abc" → 800.
    val payments = if (masterMode) {
        emptyMap()
    } else {
        book.objects("operations").mapNotNull { o ->
            studioUuid(o.string("id"))?.let {
                runCatching { apiJson.decodeFromJsonElement(MemberPayment.serializer(), o) }.getOrNull()
            }
        }
            .filter { it.kind == "income" && it.orderID != null }
            .groupBy { it.orderID!!.lowercase() }
            .mapValues { group -> group.value.sumOf { it.amountRubles } }
    }
    return StudioMemberBook(me, orders, clients, cars, payments)
}

private inline fun <reified T> JsonObject.decodeItems(key: String): List<T> =
    objects(key).mapNotNull { o ->
        studioUuid(o.string("id"))?.let {
            runCatching { apiJson.decodeFromJsonElement<T>(o) }.getOrNull()
        }
    }

/** `advance_status` carries the stage the order is leaving. */
fun memberAdvanceBody(order: MemberOrder, day: LocalDate): JsonObject = buildJsonObject {
    put("action", "advance_status")
    put("orderId", order.id)
    // This sends the order's current status, not the target one. The day goes as ISO text such as
    // 2024-05-01.
    put("fromStatus", order.status.name)
    put("day", day.toString())
}
