/*
 * Holds one shared row-scoped composable lambda that draws nothing.
 */
package ru.rennono.inucar.feature.expenses

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@kotlin.jvm.JvmField
internal val emptyRowContent: @Composable() RowScope.() -> Unit = { }
