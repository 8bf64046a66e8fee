package ru.rennono.inucar.feature.studios

import kotlin.jvm.internal.PropertyReference1Impl

/** Property reference to [StudioTariff.title] used by the tariffs screen. */
private object StudioTariffTitleReference : PropertyReference1Impl(
    StudioTariff::class.java,
    "title",
    "getTitle()I",
    0,
) {
    /**
     * Throws ClassCastException if the receiver is not a StudioTariff.
     */
    override fun get(receiver: Any?): Int = (receiver as StudioTariff).title
}
