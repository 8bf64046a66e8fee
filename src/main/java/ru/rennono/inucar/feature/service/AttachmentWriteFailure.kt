/*
 * Stays an IOException itself while keeping the original write error as its cause.
 */
package ru.rennono.inucar.feature.service

import java.io.IOException

internal class AttachmentWriteFailure(cause: IOException) : IOException(cause)
