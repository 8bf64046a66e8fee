package ru.rennono.inucar.feature.service

import java.time.LocalDate

/** Validity status of an item with the date it is valid until, if known. */
data class CoverageTerm(
    val status: Coverage,
    val until: LocalDate? = null,
    /** Whether the term is based on a typical norm. */
    val typical: Boolean = false,
)
