/*
 * Pairs a studio search request with a retry count, zero by default. A different count makes
 * otherwise identical searches unequal.
 */
package ru.rennono.inucar.feature.studiowork.chat

import ru.rennono.inucar.feature.studios.StudioSearchRequest

data class QuoteSearch(
    val request: StudioSearchRequest,
    val retry: Int = 0,
)
