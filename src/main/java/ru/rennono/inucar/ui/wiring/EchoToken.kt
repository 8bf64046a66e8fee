package ru.rennono.inucar.ui.wiring

// Returns the token unchanged.
private suspend fun echoToken(token: String): String = token
