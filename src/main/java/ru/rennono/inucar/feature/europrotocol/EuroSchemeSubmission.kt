/*
 * Holds the photos, as raw bytes, and the note of one submission.
 */
package ru.rennono.inucar.feature.europrotocol

class EuroSchemeSubmission(
    val photos: List<ByteArray>,
    val note: String,
)
