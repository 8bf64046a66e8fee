/*
 * Signals that session storage failed; SessionStore turns each IOException into it.
 */
package ru.rennono.inucar.data

class SessionStorageFailure : Exception()
