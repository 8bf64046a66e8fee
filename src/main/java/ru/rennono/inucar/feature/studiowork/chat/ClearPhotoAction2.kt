/*
 * No-argument callback that behaves exactly like ClearPhotoAction1, calling clearPhoto with the
 * three held states each time it is invoked.
 */
package ru.rennono.inucar.feature.studiowork.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class ClearPhotoAction2(
    private val selectedUri: MutableState<String?>,
    private val selection: MutableIntState,
    private val photo: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = clearPhoto(selectedUri, selection, photo)
}
