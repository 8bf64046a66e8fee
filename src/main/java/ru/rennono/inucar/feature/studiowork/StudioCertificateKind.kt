/*
 * Certificate types; only services certificates get a services summary.
 */
package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable

@Serializable
enum class StudioCertificateKind {
    amount,
    services,
}
