/*
 * Property reference to StudioSignature.id; get casts the receiver and returns its id.
 */
package ru.rennono.inucar.feature.studiowork

import kotlin.jvm.internal.PropertyReference1Impl

private object StudioBookStoreSaveStudioProofId : PropertyReference1Impl(
    StudioSignature::class.java,
    "id",
    "getId()Ljava/lang/String;",
    0
) {
    override fun get(receiver: Any?): Any? = (receiver as StudioSignature).id
}
