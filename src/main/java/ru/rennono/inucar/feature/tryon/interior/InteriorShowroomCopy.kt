package ru.rennono.inucar.feature.tryon.interior

import androidx.annotation.StringRes

/** Copy handed to the showroom. */
data class InteriorShowroomCopy(
    @StringRes val photoPrompt: Int,
    @StringRes val photoInstruction: Int,
    @StringRes val camera: Int,
    @StringRes val library: Int,
    @StringRes val replace: Int,
    @StringRes val changed: Int,
)
