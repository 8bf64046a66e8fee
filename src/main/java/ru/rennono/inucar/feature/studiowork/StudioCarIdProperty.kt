/*
 * Property reference whose get reads id from a StudioCar receiver; other receivers fail the cast.
 */
package ru.rennono.inucar.feature.studiowork

import kotlin.jvm.internal.PropertyReference1Impl

internal object StudioCarIdProperty : PropertyReference1Impl(
    StudioCar::class.java, "id", "getId()Ljava/lang/String;", 0,
) { override fun get(receiver: Any?): Any? = (receiver as StudioCar).id }
