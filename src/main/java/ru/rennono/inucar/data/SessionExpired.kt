/*
 * Exception type signalling an expired session; it carries no message or cause.
 */
package ru.rennono.inucar.data

class SessionExpired : Exception()
