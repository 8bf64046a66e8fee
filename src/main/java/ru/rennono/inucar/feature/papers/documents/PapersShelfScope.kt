/*
 * Identifies a papers shelf by its owner, vehicle and slot strings.
 */
package ru.rennono.inucar.feature.papers.documents

data class PapersShelfScope(val owner: String, val vehicle: String, val slot: String)
