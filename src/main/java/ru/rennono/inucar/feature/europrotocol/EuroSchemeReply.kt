/*
 * HTTP status code and body that euroSchemeExchange returns; bodies for codes other than 200 or
 * 202 are empty.
 */
package ru.rennono.inucar.feature.europrotocol

data class EuroSchemeReply(val code: Int, val body: String)
