/*
 * Names three separate causes for which importing an attachment can fail.
 */
package ru.rennono.inucar.feature.service

internal enum class AttachmentImportFailure { Unreadable, TooLarge, WriteFailed }
