package ru.rennono.inucar.feature.tryon

/**
 * A result page is loaded only online and only for a request that has not completed yet, so a
 * recomposition never fetches the same page twice.
 */
internal fun shouldLoadResultPage(online: Boolean, request: Int, completedRequest: Int): Boolean =
    online && request > completedRequest
