/*
 * Holds two callbacks: submit maps a string and a quote to a flow of deliveries, and openMessages
 * takes a conversation id.
 */
package ru.rennono.inucar.feature.tryon

import java.util.UUID

import kotlinx.coroutines.flow.Flow

class TryOnStudioQuoteGateway(
    val submit: (String, TryOnStudioQuote) -> Flow<TryOnQuoteDelivery>,
    val openMessages: (conversationId: UUID) -> Unit,
)
