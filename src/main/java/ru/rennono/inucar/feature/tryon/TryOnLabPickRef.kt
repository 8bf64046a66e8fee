/*
 * Wraps the picker launcher and its error state as a no-argument callback that calls pick with
 * them.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

private class TryOnLabPickRef(
    private val picker: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val importedError: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        pick(picker, importedError)
    }
}
