/*
 * Bundles an integer label with a list of string arguments as one immutable value.
 */
package ru.rennono.inucar.feature.studios

data class StudioTrialMoment(val label: Int, val arguments: List<String>)
