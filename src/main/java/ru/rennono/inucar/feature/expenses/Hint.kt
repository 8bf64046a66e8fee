/*
 * Immutable value holding a Long center, an Int count and a latest Instant.
 */
package ru.rennono.inucar.feature.expenses

import java.time.Instant

internal data class Hint(val center: Long, val count: Int, val latest: Instant)
