package ru.rennono.inucar.feature.studiowork.clientorder

/** State of loading a client order link. */
sealed interface ClientOrderLoad {
    data object Loading : ClientOrderLoad
    data class Ready(val reply: ClientOrderReply) : ClientOrderLoad
    /** The server answered 404 or 410 for the link. */
    data object Gone : ClientOrderLoad
    /**
     * load keeps an earlier Ready or Gone over a new error, so this only follows Loading or
     * Failed.
     */
    data object Failed : ClientOrderLoad
}
