/*
 * IOException that carries the given throwable as its cause.
 */
package ru.rennono.inucar.feature.studiowork

import java.io.IOException

class StudioCarPhotoWriteException(cause: Throwable) : IOException(cause)
