/*
 * A composable that always returns null, so callers never receive a tuning fixture.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.runtime.Composable

@Composable
internal fun rememberInteriorTuningFixture(): InteriorFixture? =
    null
