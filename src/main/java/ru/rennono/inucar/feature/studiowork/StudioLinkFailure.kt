/*
 * IOException carrying an integer status and an optional code string.
 */
package ru.rennono.inucar.feature.studiowork

import java.io.IOException

internal class StudioLinkFailure(
    val status: Int,
    val code: String? = null,
) : IOException()
