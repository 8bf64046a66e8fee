/*
 * Exposes the showAll member of the given cards as a no-argument callback bound to that instance.
 */
package ru.rennono.inucar.feature.studiowork.settings

internal fun studioHomeCardsShowAll(cards: StudioHomeCards): () -> Unit =
    cards::showAll
