/*
 * An IOException that carries an HTTP status and an optional code; it is open, so it can be
 * subclassed.
 */
package ru.rennono.inucar.feature.tryon

import java.io.IOException

open class TryOnHttpError(val status: Int, val code: String?) : IOException()
