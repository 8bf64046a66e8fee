/*
 * Declares a composable that takes an enabled flag and has an empty body.
 */
@file:JvmName("TryOnShareFixtureKt")

package ru.rennono.inucar.feature.tryon

import androidx.compose.runtime.Composable

@Composable
fun TryOnShareFixture(enabled: Boolean) {
}
