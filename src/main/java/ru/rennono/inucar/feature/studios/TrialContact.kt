/*
 * Sealed contact entry state: empty, invalid, or a phone plus telegram value.
 */
package ru.rennono.inucar.feature.studios

sealed interface TrialContact {
    data object Empty : TrialContact
    data object Invalid : TrialContact
    data class Value(val phone: String, val telegram: String) : TrialContact
}
