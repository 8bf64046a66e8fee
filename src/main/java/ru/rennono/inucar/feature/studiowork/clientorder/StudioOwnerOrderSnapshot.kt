/*
 * Builds the owner's link snapshot for an order from the basic snapshot. For the "standard" and
 * "max" tiers it adds money totals and document states. Any other tier, including null, only
 * clears the documents. The naryad state comes from the client's signing receipt in the raw book,
 * compared against the current signing edition.
 */
package ru.rennono.inucar.feature.studiowork.clientorder

import kotlinx.serialization.json.JsonObject
import ru.rennono.inucar.feature.studiowork.StudioBook
import ru.rennono.inucar.feature.studiowork.StudioOrder
import ru.rennono.inucar.feature.studiowork.StudioOrderLinkSnapshot
import ru.rennono.inucar.feature.studiowork.StudioSignatureState
import ru.rennono.inucar.feature.studiowork.settings.long_
import ru.rennono.inucar.feature.studiowork.settings.objects
import ru.rennono.inucar.feature.studiowork.settings.string
import ru.rennono.inucar.feature.studiowork.studioOrderSnapshot
import ru.rennono.inucar.feature.studiowork.team.studioUuid

fun studioOwnerOrderSnapshot(
    order: StudioOrder,
    book: StudioBook,
    rawBook: JsonObject,
    number: String,
    tier: String?,
    inspection: StudioSignatureState?,
): StudioOrderLinkSnapshot {
    val basic = studioOrderSnapshot(order, book, number)
    if (tier != "standard" && tier != "max") {
        return basic.copy(documents = StudioOrderLinkSnapshot.Documents())
    }
    // Exact arithmetic throws on overflow, and runCatching turns any failure into null money
    // rather than a crash.
    val money = runCatching {
        val total = order.lines.fold(0L) { sum, line ->
            Math.addExact(sum, Math.multiplyExact(line.quantity.toLong(), line.priceRubles))
        }.let { Math.subtractExact(it, order.discountRubles.toLong()).coerceAtLeast(0) }
        // Income operations match the order ID case-insensitively; operations without an amount
        // are skipped. The third value is total minus paid, negative when more was paid.
        val paid = rawBook.objects("operations")
            .asSequence()
            .filter { it.string("kind") == "income" && it.string("orderID").equals(order.id, ignoreCase = true) }
            .mapNotNull { operation -> operation.long_("amountRubles") }
            .fold(0L) { sum, amount -> Math.addExact(sum, amount) }
        StudioOrderLinkSnapshot.Money(total, paid, Math.subtractExact(total, paid))
    }.getOrNull()
    val applicationNaryad = clientAppNaryadState(rawBook, order, book)
    return basic.copy(
        money = money,
        documents = StudioOrderLinkSnapshot.Documents(
            naryad = applicationNaryad?.let(::wireCode) ?: basic.documents.naryad,
            inspection = inspection?.let(::wireCode),
        ),
    )
}

private fun clientAppNaryadState(rawBook: JsonObject, order: StudioOrder, book: StudioBook): StudioSignatureState? {
    // Only the first matching client naryad receipt is considered.
    val receipt = rawBook.objects("signatures").firstOrNull { item ->
        item.string("orderID").equals(order.id, ignoreCase = true) &&
            item.string("document") == "naryad" &&
            item.string("role") == "client" &&
            item.hasSignedClientFiles()
    } ?: return null
    // Signed requires both the document and print fingerprints to equal the current edition's; any
    // mismatch reads as Outdated.
    val current = studioSigningEdition(order, book)
    return if (
        receipt.string("documentFingerprint") == current.fingerprint &&
        receipt.string("printFingerprint") == current.printFingerprint
    ) {
        StudioSignatureState.Signed
    } else {
        StudioSignatureState.Outdated
    }
}

/**
 * Accepts only an image named "client-" + a UUID accepted by studioUuid + ".png", with the
 * document file sharing that stem and ending in ".pdf".
 */
private fun JsonObject.hasSignedClientFiles(): Boolean {
    val image = string("imageFileName") ?: return false
    val stem = image.removeSuffix(".png")
    // This comparison fails when the image name had no ".png" suffix to remove.
    return image != stem &&
        stem.startsWith("client-") &&
        studioUuid(stem.removePrefix("client-")) != null &&
        string("documentFileName") == "$stem.pdf"
}

/**
 * Both missing-signature states collapse to the single "partial" code.
 */
private fun wireCode(state: StudioSignatureState): String = when (state) {
    StudioSignatureState.Unsigned -> "unsigned"
    StudioSignatureState.Signed -> "signed"
    StudioSignatureState.Outdated -> "outdated"
    StudioSignatureState.MissingClient,
    StudioSignatureState.MissingStudio -> "partial"
}
