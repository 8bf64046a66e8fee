/*
 * Reason a session was cleared: the user signed out or it expired.
 */
package ru.rennono.inucar.data

enum class SessionClearReason { SignedOut, Expired }
