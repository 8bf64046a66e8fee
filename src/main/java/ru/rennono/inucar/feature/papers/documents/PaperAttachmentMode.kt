/*
 * Defines the four modes a paper attachment can take.
 */
package ru.rennono.inucar.feature.papers.documents

enum class PaperAttachmentMode { PHOTO, FILE, SIDE, DOCUMENT }
