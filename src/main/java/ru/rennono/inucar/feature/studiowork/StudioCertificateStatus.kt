/*
 * Certificate states; entry names are also their serialized values.
 */
package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable

@Serializable
enum class StudioCertificateStatus {
    active,
    redeemed,
}
