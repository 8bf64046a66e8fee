/*
 * Pairs raw PDF bytes with a list of page text strings.
 */
package ru.rennono.inucar.feature.europrotocol

data class EuroGeneratedPdf(
    val bytes: ByteArray,
    val pageText: List<String>,
)
