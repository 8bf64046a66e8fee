/*
 * Plain data holder for a string id, an integer label and a string address.
 */
package ru.rennono.inucar.feature.dossier

data class OfficialRegistry(
    val id: String,
    val label: Int,
    val address: String,
)
