/*
 * Wraps one parsed invite; EuroGuestForms caches it and compares it by identity.
 */
package ru.rennono.inucar.feature.europrotocol

class EuroGuestVisit(
    val invite: EuroInvite,
)
