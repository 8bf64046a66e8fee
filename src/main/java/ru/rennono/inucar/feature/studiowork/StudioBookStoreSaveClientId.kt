/*
 * Property reference to StudioClient.id; get casts its receiver to StudioClient and returns the
 * id.
 */
package ru.rennono.inucar.feature.studiowork

import kotlin.jvm.internal.PropertyReference1Impl

private object StudioBookStoreSaveClientId :
    PropertyReference1Impl(
        StudioClient::class.java, "id",
        "getId()Ljava/lang/String;", 0
    ) {
    override fun get(receiver: Any?): Any {
        return (receiver as StudioClient).id
    }
}
