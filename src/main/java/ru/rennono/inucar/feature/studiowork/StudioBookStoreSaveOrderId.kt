/*
 * Property reference to StudioOrder.id; get casts the receiver to StudioOrder and returns it.
 */
package ru.rennono.inucar.feature.studiowork

import kotlin.jvm.internal.PropertyReference1Impl

private object StudioBookStoreSaveOrderId :
    PropertyReference1Impl(
        StudioOrder::class.java,
        "id", "getId()Ljava/lang/String;", 0
    ) {
    override fun get(receiver: Any?): Any =
        (receiver as StudioOrder).id
}
