/*
 * Holds one try-on completion whose three ids must match tryOnIdentifier, and derives a render
 * deep link and a colon-joined tag.
 */
package ru.rennono.inucar.feature.tryon

data class TryOnCompletion(
    val owner: String, val renderId: String, val eventId: String,
    val kind: TryOnCompletionKind,
) {
    init {
        require(listOf(owner, renderId, eventId).all(tryOnIdentifier::matches))
    }
    val link = "inucar://render/$renderId"
    val tag = "tryon:$owner:${kind.name}:$eventId"
}
