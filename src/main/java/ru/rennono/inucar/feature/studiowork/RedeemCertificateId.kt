/*
 * Returns the id of a StudioCertificate, typed as that property declares.
 */
package ru.rennono.inucar.feature.studiowork

internal object RedeemCertificateId {
    operator fun invoke(certificate: StudioCertificate) = certificate.id
}
