package ru.rennono.inucar.feature.studios

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Demo mode of the directory. Always returns false: no demo is shown.
 */
@Composable
fun StudioDirectoryDemoIfEnabled(
    modifier: Modifier,
): Boolean = false
