package ru.rennono.inucar.feature.studiowork

/** A recognized brand and model with the outcome and the filled value. */
data class StudioRecognitionEdit(
    val brand: String,
    val model: String,
    val outcome: StudioRecognitionOutcome,
    val filled: String = "",
)
