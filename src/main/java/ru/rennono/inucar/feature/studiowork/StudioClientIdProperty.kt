/*
 * Property reference whose get reads id from a StudioClient receiver; other receivers fail the
 * cast.
 */
package ru.rennono.inucar.feature.studiowork

import kotlin.jvm.internal.PropertyReference1Impl

internal object StudioClientIdProperty : PropertyReference1Impl(
    StudioClient::class.java, "id", "getId()Ljava/lang/String;", 0,
) { override fun get(receiver: Any?): Any? = (receiver as StudioClient).id }
