/*
 * No-argument callback that calls clearPhoto with the selected URI, selection and photo states it
 * holds. It keeps no state of its own.
 */
package ru.rennono.inucar.feature.studiowork.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class ClearPhotoAction1(
    private val selectedUri: MutableState<String?>,
    private val selection: MutableIntState,
    private val photo: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = clearPhoto(selectedUri, selection, photo)
}
