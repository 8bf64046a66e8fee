/*
 * Remembers a reference to vm.openProfile, rebuilt only when a different view model is passed.
 */
package ru.rennono.inucar.ui.wiring

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.rennono.inucar.ui.InUCarViewModel

@Composable
private fun rememberOpenProfileAction(vm: InUCarViewModel): () -> Unit =
    remember(vm) { vm::openProfile }
