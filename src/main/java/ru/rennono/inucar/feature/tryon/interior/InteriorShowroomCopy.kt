/*
 * Bundles the string resource ids used by the showroom photo step, with one preset wired to the
 * interior cabin photo strings.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.annotation.StringRes
import ru.rennono.inucar.R

/** Copy handed to the showroom. */
data class InteriorShowroomCopy(
    @StringRes val photoPrompt: Int,
    @StringRes val photoInstruction: Int,
    @StringRes val camera: Int,
    @StringRes val library: Int,
    @StringRes val replace: Int,
    @StringRes val changed: Int,
)

/**
 * Holds resource ids rather than resolved text, so each string is looked up when shown and follows
 * the current locale.
 */
internal val showroomPhotoCopy =
    InteriorShowroomCopy(
        photoPrompt = R.string.volna3_interior_photograph_cabin,
        photoInstruction = R.string.volna3_interior_photo_guidance,
        camera = R.string.volna3_interior_take_photo,
        library = R.string.volna3_interior_photo_library,
        replace = R.string.volna3_interior_change_photo,
        changed = R.string.volna3_interior_customized,
    )
