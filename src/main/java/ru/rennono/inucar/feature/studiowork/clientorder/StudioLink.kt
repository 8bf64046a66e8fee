/*
 * Link kinds: an invite token, or an order token with an optional sign token.
 */
package ru.rennono.inucar.feature.studiowork.clientorder

sealed interface StudioLink {
    class Invite(val token: String) : StudioLink

    class Order(val token: String, val signToken: String?) : StudioLink
}
