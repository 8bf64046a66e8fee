package ru.rennono.inucar.feature.service

import androidx.annotation.StringRes
import ru.rennono.inucar.R

/** Kinds of detailing work; defaultMonths is the typical lifetime, null when none applies. */
enum class DetailKind(@StringRes val title: Int, val defaultMonths: Int?) {
    paintFilm(R.string.expenses_detailing_paint, 60),
    colorFilm(R.string.expenses_detailing_color, 36),
    tint(R.string.expenses_detailing_tint, 84),
    glassArmor(R.string.expenses_detailing_armor, 12),
    ceramicBody(R.string.expenses_detailing_body, 12),
    ceramicGlass(R.string.expenses_detailing_glass, 6),
    ceramicWheels(R.string.expenses_detailing_wheels, 12),
    leatherCare(R.string.expenses_detailing_leather, 6),
    polishing(R.string.expenses_detailing_polishing, null),
    interiorCleaning(R.string.expenses_detailing_interior, null),
    other(R.string.expenses_detailing_other, null),
}
