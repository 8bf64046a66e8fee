package ru.rennono.inucar.ui.shell

import java.util.UUID

/**
 * One route event. Not a data class: two events for the same target are told
 * apart by their [id].
 */
class PendingRoute(
    val route: ShellRoute,
    /** The generation this route was admitted under; null until bound. */
    val generation: String? = null,
    /** The local owner this route belongs to, or null when none was supplied. */
    private val owner: String? = null,
    val id: java.util.UUID = java.util.UUID.randomUUID()
) {
    /**
     * True only while this is an account-gated route that has neither an owner
     * nor a generation yet and nobody is signed in.
     */
    fun waitsForSignIn(signedIn: Boolean): Boolean =
        !signedIn && route.requiresAccount && owner == null && generation == null

    /**
     * Binds this route to [generation], or rejects it when it already names a
     * different generation or [owner], or needs an account while signed out.
     * Null means "not admitted".
     */
    fun bind(generation: String, owner: String, signedIn: Boolean): PendingRoute? {
        // A route that is already bound is admitted again only under that same generation.
        if (this.generation != null && this.generation != generation) return null
        if (this.owner != null && this.owner != owner) return null
        // The account check still applies when an owner is set.
        if (route.requiresAccount && !signedIn) return null
        // Keeping the original id and owner lets [matches] recognise the bound copy as the same
        // event.
        return PendingRoute(route, generation, this.owner, id)
    }

    /** True when reaching the destination should start from that tab's root. */
    val needsCleanTab: Boolean get() = owner != null || destinationTab != null

    /**
     * Routes with no mapped tab give null, and then [needsCleanTab] depends only on the owner.
     */
    val destinationTab: AppTab?
        get() = when {
            route is ShellRoute.OpenServiceLog || route is ShellRoute.OpenDetailing -> AppTab.Service
            route is ShellRoute.Check -> AppTab.Garage
            route is ShellRoute.Render -> AppTab.TryOn
            else -> null
        }

    /**
     * An unbound route has a null generation and is never active.
     */
    fun isActive(generation: String): Boolean = this.generation == generation

    /**
     * True when [event] is this same delivery: both the id and the generation
     * must match.
     */
    fun matches(event: PendingRoute): Boolean =
        id == event.id && generation == event.generation
}
