/*
 * Property reference reading StudioLead.id from a receiver cast to StudioLead.
 */
package ru.rennono.inucar.feature.studiowork

import kotlin.jvm.internal.PropertyReference1Impl

private object StudioBookStoreSaveLeadId :
    PropertyReference1Impl(StudioLead::class.java, "id", "getId()Ljava/lang/String;", 0) {
        override fun get(receiver: Any?): Any =
            (receiver as StudioLead).id
    }
