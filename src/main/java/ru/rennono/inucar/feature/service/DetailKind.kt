package ru.rennono.inucar.feature.service

import androidx.annotation.StringRes
import ru.rennono.inucar.R

/** Kinds of detailing work; defaultMonths is the typical lifetime, null when none applies. */
enum class DetailKind(
    @StringRes val title: Int,
    val defaultMonths: Int?,
    /** The area group the kind is usually applied to; its areas are offered first. */
    val group: DetailGroup? = null,
    /** Typical products, offered as chips in the editor. */
    val products: List<Int> = emptyList(),
) {
    paintFilm(R.string.expenses_detailing_paint, 60, DetailGroup.body, listOf(R.string.service_detail_product_paintfilm_0, R.string.service_detail_product_paintfilm_1, R.string.service_detail_product_paintfilm_2, R.string.service_detail_product_paintfilm_3)),
    colorFilm(R.string.expenses_detailing_color, 36, DetailGroup.body),
    tint(R.string.expenses_detailing_tint, 84, DetailGroup.glassAndLight, listOf(R.string.service_detail_product_tint_0)),
    glassArmor(R.string.expenses_detailing_armor, 12, DetailGroup.glassAndLight),
    ceramicBody(R.string.expenses_detailing_body, 12, DetailGroup.body),
    ceramicGlass(R.string.expenses_detailing_glass, 6, DetailGroup.glassAndLight),
    ceramicWheels(R.string.expenses_detailing_wheels, 12, DetailGroup.wheels),
    leatherCare(R.string.expenses_detailing_leather, 6, DetailGroup.interior),
    polishing(R.string.expenses_detailing_polishing, null, DetailGroup.body),
    interiorCleaning(R.string.expenses_detailing_interior, null, DetailGroup.interior),
    other(R.string.expenses_detailing_other, null),
}
