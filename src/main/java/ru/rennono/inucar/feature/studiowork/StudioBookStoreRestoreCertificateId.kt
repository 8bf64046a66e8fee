/*
 * Property reference to StudioCertificate.id; get casts its receiver to StudioCertificate and
 * returns the id.
 */
package ru.rennono.inucar.feature.studiowork

import kotlin.jvm.internal.PropertyReference1Impl

private object StudioBookStoreRestoreCertificateId : PropertyReference1Impl(
    StudioCertificate::class.java,
    "id",
    "getId()Ljava/lang/String;",
    0
) {
    override fun get(receiver: Any?): Any? = (receiver as StudioCertificate).id
}
