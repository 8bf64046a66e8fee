/*
 * Maps detailing kinds to care advice: each entry carries resource ids for a title, a warning, a
 * string array of points and a drawable icon, plus the DetailKind values it covers. The three
 * kinds sets are disjoint, so a kind matches at most one entry.
 */
package ru.rennono.inucar.feature.service

import androidx.annotation.ArrayRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import ru.rennono.inucar.R

/**
 * Care advice for a group of detailing kinds: a title, a warning, a list of points
 * and an icon.
 */
enum class DetailingCare(
    @StringRes val title: Int,
    @StringRes val warning: Int,
    @ArrayRes val points: Int,
    @DrawableRes val icon: Int,
    val kinds: Set<DetailKind>,
) {
    /**
     * Film kinds, including tint and glassArmor on glass, share this advice.
     */
    Film(
        title = R.string.service_care_film_title,
        warning = R.string.service_care_film_warning,
        points = R.array.service_care_film_points,
        icon = R.drawable.spravochniki_article_shield,
        kinds = setOf(DetailKind.paintFilm, DetailKind.colorFilm, DetailKind.tint, DetailKind.glassArmor),
    ),
    /**
     * leatherCare is here and not under General, so it gets the ceramic advice.
     */
    Ceramic(
        title = R.string.service_care_ceramic_title,
        warning = R.string.service_care_ceramic_warning,
        points = R.array.service_care_ceramic_points,
        icon = R.drawable.spravochniki_article_drop,
        kinds = setOf(DetailKind.ceramicBody, DetailKind.ceramicGlass, DetailKind.ceramicWheels, DetailKind.leatherCare),
    ),
    /**
     * other falls here; adding a kind that is already in another set would make it match two
     * entries.
     */
    General(
        title = R.string.service_care_general_title,
        warning = R.string.service_care_general_warning,
        points = R.array.service_care_general_points,
        icon = R.drawable.spravochniki_article_sparkles,
        kinds = setOf(DetailKind.polishing, DetailKind.interiorCleaning, DetailKind.other),
    ),
}
