package ru.rennono.inucar.data

/** An access token and the time it expires, in epoch millis. */
class Access(val token: String, val expiresAtMillis: Long)
