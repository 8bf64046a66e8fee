package ru.rennono.inucar.feature.europrotocol

import androidx.lifecycle.Lifecycle

/**
 * Lifecycle predicate: true once the state is at least `Lifecycle.State.STARTED`.
 */
private class StartedStateFilter {
    /**
     * RESUMED also passes; INITIALIZED, CREATED and DESTROYED do not.
     */
    internal suspend operator fun invoke(state: Lifecycle.State): Boolean =
        state.isAtLeast(Lifecycle.State.STARTED)
}
