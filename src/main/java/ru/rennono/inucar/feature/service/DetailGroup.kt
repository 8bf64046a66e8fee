/*
 * Names the four groups that DetailArea entries fall into, each holding only a string resource id
 * for its title.
 */
package ru.rennono.inucar.feature.service

import androidx.annotation.StringRes
import ru.rennono.inucar.R

/** Группа зон детейлинга. */
enum class DetailGroup(@StringRes val title: Int) {
    body(R.string.service_detail_group_body),
    glassAndLight(R.string.service_detail_group_glassandlight),
    wheels(R.string.service_detail_group_wheels),
    interior(R.string.service_detail_group_interior),
}
