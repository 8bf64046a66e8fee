/*
 * Thrown by the invite API when the server answers 404; an IOException subtype.
 */
package ru.rennono.inucar.feature.europrotocol

import java.io.IOException

class EuroInviteExpired : IOException()
