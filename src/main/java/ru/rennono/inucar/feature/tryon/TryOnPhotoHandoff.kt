package ru.rennono.inucar.feature.tryon

/** A lab photo handed over to the try-on: the look with the chosen film and the user's photo name. */
internal data class TryOnPhotoHandoff(val look: TryOnLook, val userPhotoName: String?)
