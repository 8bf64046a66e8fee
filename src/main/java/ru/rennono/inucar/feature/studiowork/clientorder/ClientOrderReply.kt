/*
 * Bundles an order snapshot with its signing details, which may be null.
 */
package ru.rennono.inucar.feature.studiowork.clientorder

data class ClientOrderReply(
    val snapshot: ClientOrderSnapshot,
    val signing: ClientOrderSigning?,
)
