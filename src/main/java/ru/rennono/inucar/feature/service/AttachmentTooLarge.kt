/*
 * An IOException with no message or cause, so size failures can be caught separately.
 */
package ru.rennono.inucar.feature.service

import java.io.IOException

internal class AttachmentTooLarge : IOException()
