/*
 * Groups five TryOnRecognitionField values into one kotlinx-serializable object.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills in any missing key with a no-argument
 * TryOnRecognitionField instead of failing.
 */
@Serializable
data class TryOnRecognitionFields(
    val make: TryOnRecognitionField = TryOnRecognitionField(),
    val model: TryOnRecognitionField = TryOnRecognitionField(),
    val generation: TryOnRecognitionField = TryOnRecognitionField(),
    val bodyStyle: TryOnRecognitionField = TryOnRecognitionField(),
    val viewpoint: TryOnRecognitionField = TryOnRecognitionField(),
)
