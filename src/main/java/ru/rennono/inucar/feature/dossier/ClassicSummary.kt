/*
 * Holds per-status counts for one summary, along with a total, the finding strings and an optional
 * check time.
 */
package ru.rennono.inucar.feature.dossier

import java.time.Instant

data class ClassicSummary(
    val title: Int,
    val counts: Map<ClassicStatus, Int>,
    val total: Int,
    val findings: List<String>,
    val checkedAt: Instant?,
    val hasBlockingFindings: Boolean,
) {
    /**
     * Adds the Findings and Empty counts, treating a missing key as zero, so Findings 3 with Empty
     * absent gives 3.
     */
    val answered: Int
        get() = (counts[ClassicStatus.Findings] ?: 0) + (counts[ClassicStatus.Empty] ?: 0)
}
