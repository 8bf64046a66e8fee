/*
 * Property reference to StudioRecurringExpense.id, cast from the receiver and returned by get.
 */
package ru.rennono.inucar.feature.studiowork

import kotlin.jvm.internal.PropertyReference1Impl

private object StudioBookStoreSaveRecurringId :
    PropertyReference1Impl(
        StudioRecurringExpense::class.java, "id",
        "getId()Ljava/lang/String;", 0
    ) {
    override fun get(receiver: Any?): Any = (receiver as StudioRecurringExpense).id
}
