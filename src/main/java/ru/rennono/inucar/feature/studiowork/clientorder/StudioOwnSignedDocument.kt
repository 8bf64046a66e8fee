/*
 * Pairs a signing receipt with the document it belongs to.
 */
package ru.rennono.inucar.feature.studiowork.clientorder

class StudioOwnSignedDocument(
    val signature: StudioSignedReceipt,
    val document: StudioSignDocument,
)
