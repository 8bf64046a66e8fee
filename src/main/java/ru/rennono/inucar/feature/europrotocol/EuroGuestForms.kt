/*
 * Keeps one guest visit, rebuilt from the raw invite only when the generation or event changes;
 * being a ViewModel, it outlives configuration changes, and close clears it only if it is still
 * current.
 */
package ru.rennono.inucar.feature.europrotocol

import androidx.lifecycle.ViewModel

class EuroGuestForms : ViewModel() {
    private var generation: String? = null
    private var event: Any? = null
    private var visit: EuroGuestVisit? = null

    fun open(
        generation: String,
        event: Any,
        raw: String,
    ): EuroGuestVisit? {
        var current = visit
        // Event is matched by identity, so an equal but distinct object reparses, and a cache hit
        // ignores raw.
        if (this.generation == generation && this.event === event) return current
        current = EuroInvite.guest(raw)?.let(::EuroGuestVisit)
        this.generation = generation
        this.event = event
        visit = current
        return current
    }

    fun close(expected: EuroGuestVisit) {
        if (visit !== expected) return
        visit = null
        event = null
        generation = null
    }
}
