/*
 * Opens a dropdown menu by setting its shared open flag to true.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.runtime.MutableState

private class OpenMenu(private val menuOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        menuOpen.value = true
    }
}
