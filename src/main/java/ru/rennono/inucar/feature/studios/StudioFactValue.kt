/*
 * Holds one studio fact: a string-resource label, its displayed value and a drawable-resource
 * icon.
 */
package ru.rennono.inucar.feature.studios

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.runtime.Immutable

@Immutable
data class StudioFactValue(
    @param:StringRes val label: Int,
    val value: String,
    @param:DrawableRes val icon: Int,
)
