/*
 * Thrown by the invite API when the server answers 429; an IOException subtype.
 */
package ru.rennono.inucar.feature.europrotocol

import java.io.IOException

class EuroInviteLimited : IOException()
