/*
 * Enumerates the states a classic check can be in, each carrying an Android string resource id as
 * its label.
 */
package ru.rennono.inucar.feature.dossier

import ru.rennono.inucar.R

enum class ClassicStatus(
    val label: Int,
) {
    Busy(R.string.garage_classic_busy),
    /**
     * Findings and Empty are the two states that ClassicSummary.answered counts.
     */
    Findings(R.string.garage_check_found),
    Empty(R.string.garage_check_not_found),
    Idle(R.string.garage_classic_idle),
    Awaiting(R.string.garage_classic_awaiting),
    Limit(R.string.garage_classic_limit),
    Silent(R.string.garage_check_unavailable),
    NotCovered(R.string.garage_classic_no_source),
}
