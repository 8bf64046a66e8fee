package ru.rennono.inucar.ui

// Provides no text.
private suspend fun noGarageString(): String? = null
