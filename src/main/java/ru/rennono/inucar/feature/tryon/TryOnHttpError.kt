package ru.rennono.inucar.feature.tryon

import java.io.IOException

/**
 * Subclasses IOException, so handlers catching I/O failures also receive HTTP errors.
 */
internal open class TryOnHttpError(val status: Int, val code: String?) : IOException()
