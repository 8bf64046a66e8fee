/*
 * Pairs the time of a fines check with the set of known entries.
 */
package ru.rennono.inucar.feature.dossier

import java.time.Instant

data class ClassicFinesObservation(
    val checkedAt: Instant,
    val known: Set<String>,
)
