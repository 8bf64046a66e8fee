/*
 * Pairs a name with PNG image bytes, which may be null.
 */
package ru.rennono.inucar.feature.studiowork

data class StudioNaryadDraftProof(val name: String, val png: ByteArray?)
