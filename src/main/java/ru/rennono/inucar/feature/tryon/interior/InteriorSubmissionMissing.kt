/*
 * An IOException that carries a string key, so I/O error handlers can catch it.
 */
package ru.rennono.inucar.feature.tryon.interior

import java.io.IOException

internal class InteriorSubmissionMissing(val key: String) : IOException()
