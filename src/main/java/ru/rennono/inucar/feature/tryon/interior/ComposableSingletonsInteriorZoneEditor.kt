package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Composable-singleton lambda used by the interior zone editor to draw a
 * material swatch; it forwards to [InteriorTextureSwatch].
 */
internal val interiorZoneEditorLambda: @Composable (
    material: InteriorMaterial,
    modifier: Modifier,
    surface: Color?,
    stitch: InteriorStitch?,
) -> Unit = { material, modifier, surface, stitch ->
    InteriorTextureSwatch(
        material,
        modifier,
        surface,
        stitch,
    )
}
