package ru.rennono.inucar.feature.papers.documents

/**
 * An attachment can be named without a known hash.
 */
data class PaperAttachment(val name: String, val sha: String?)
