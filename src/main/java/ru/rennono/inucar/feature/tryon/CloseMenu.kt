/*
 * Closes a dropdown menu by setting its shared open flag to false.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.runtime.MutableState

private class CloseMenu(private val menuOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
    }
}
