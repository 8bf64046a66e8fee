package ru.rennono.inucar.feature.tryon

data class TryOnResultRoute private constructor(
    val jobId: String,
    val notificationOwner: String?
) {
    /**
     * The checks hold even if construction is reached by a path other than parse.
     */
    init {
        require(tryOnIdentifier.matches(jobId))
        require(notificationOwner == null || tryOnIdentifier.matches(notificationOwner))
    }

    // Yields the job id only for a known owner that the route is addressed to (or any owner if unaddressed).
    internal fun forOwner(owner: String?): String? =
        jobId.takeIf {
            owner != null && (notificationOwner == null || notificationOwner == owner)
        }

    companion object {
        fun parse(value: String, notificationOwner: String? = null): TryOnResultRoute? {
            val uri = tryOnRouteUri(value) ?: return null
            if (uri.scheme != "inucar" || uri.rawAuthority != "render") return null
            // Checking the owner here makes a bad owner give null instead of throwing from init.
            if (notificationOwner != null && !tryOnIdentifier.matches(notificationOwner)) return null

            // For example, rawPath "/abc" becomes "abc", kept only if it matches tryOnIdentifier.
            val jobId = uri.rawPath!!
                .takeIf { it.startsWith("/") }
                ?.drop(1)
                ?.takeIf(tryOnIdentifier::matches)
                ?: return null
            return TryOnResultRoute(jobId, notificationOwner)
        }
    }
}
