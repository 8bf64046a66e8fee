/*
 * A serializable bullet that pairs its text with a yes or no kind.
 */
package ru.rennono.inucar.feature.handbook

import kotlinx.serialization.Serializable

@Serializable
data class GuideBullet(
    val kind: Kind,
    val text: String,
) {
    @Serializable
    enum class Kind { yes, no }
}
