/*
 * Property reference to StudioStaff.id; get casts its receiver to StudioStaff.
 */
package ru.rennono.inucar.feature.studiowork

import kotlin.jvm.internal.PropertyReference1Impl

private object StudioBookStoreSetStaffFiredId :PropertyReference1Impl(StudioStaff::class.java,"id","getId()Ljava/lang/String;",0){
    override fun get(receiver: Any?): Any {
        return (receiver as StudioStaff).id
    }
}
