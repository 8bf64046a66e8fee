/*
 * Thrown when stored session data decodes in neither the current nor the legacy format.
 */
package ru.rennono.inucar.data

class SessionUnreadable : Exception()
