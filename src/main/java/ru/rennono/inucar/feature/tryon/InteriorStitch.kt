/*
 * Stitch styles a zone can use; None draws no edge stitching.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.Serializable

@Serializable
enum class InteriorStitch { None, Contrast, ToneOnTone }
