/*
 * Recolours the pixels each material zone marks as leather, leaving untouched any cell marked by a
 * protected shape of any zone. Protected cells are rasterised once for all zones. Each material
 * zone is then rasterised into a reused mask, protected cells are removed, and the result is
 * blended into a copy of the source. Later zones blend over earlier ones, and a shared changed
 * plane yields the coverage fraction.
 */
package ru.rennono.inucar.feature.tryon

@Throws(InteriorRenderException::class)
fun renderInterior(
    source: IntArray,
    width: Int,
    height: Int,
    zones: List<MaskZone>,
    checkpoint: () -> Unit = {},
): InteriorRender {
    require(width in 1..4096 && height in 1..4096 && source.size == width * height)
    val materialZones = zones.filter { it.materialId != null }
    if (materialZones.isEmpty() ||
        materialZones.any { it.materialId != InteriorLeather }
    ) throw InteriorRenderException(InteriorFailure.Material)
    val protected = ByteArray(source.size)
    val raster = InteriorRaster(width, height, checkpoint)
    zones.forEach { raster.mark(protected, it, true) }
    val output = source.copyOf()
    val changed = ByteArray(source.size)
    val mark = ByteArray(source.size)
    materialZones.forEach { zone ->
        mark.fill(0)
        raster.mark(mark, zone, false)
        var selectedPixels = 0
        for (pixel in mark.indices) {
            if (protected[pixel].toInt() != 0) mark[pixel] = 0
            if (mark[pixel].toInt() != 0) selectedPixels += 1
        }
        // After protection, each material zone must select at least 0.3% of the image, e.g. 30
        // pixels of a 100×100 image, or the render fails with Mask.
        if (selectedPixels.toDouble() / source.size < 0.003) throw InteriorRenderException(InteriorFailure.Mask)
        for (y in 0 until height) {
            if (y % 32 == 0) checkpoint()
            for (x in 0 until width) {
                val pixel = y * width + x
                if (mark[pixel].toInt() == 0) continue
                changed[pixel] = 1
                val original = source[pixel]
                // The luma weights sum to 256, so shr 8 keeps grey in 0..255; it is then squeezed
                // to 68..255, so black gives 68 and white gives 255.
                val channels = (
                    (channel(original, 16) * 77 + channel(original, 8) * 150 + channel(original, 0) * 29) shr 8
                ) * 187 / 255 + 68
                // Deterministic per-pixel noise in -5..5 for a leather grain
                val hash = x * 73244475 xor y * 668265261
                val grain = Integer.remainderUnsigned(hash xor (hash ushr 16), 11) - 5
                var color = output[pixel] and 0xFF000000.toInt()
                // Dashed stitching along the edge of the zone
                val stitched = zone.stitch != InteriorStitch.None && (x * 3 + y * 5) % 17 < 3 &&
                    (
                        x == 0 ||
                            y == 0 ||
                            x == width - 1 ||
                            y == height - 1 ||
                            mark[pixel - 1].toInt() == 0 ||
                            mark[pixel + 1].toInt() == 0 ||
                            mark[pixel - width].toInt() == 0 ||
                            mark[pixel + width].toInt() == 0
                        )
                val contrast = zone.stitch == InteriorStitch.Contrast
                ColorShifts.forEach { shift ->
                    val material = (channel(zone.rgb, shift) * channels / 255 + grain).coerceIn(0, 255)
                    // blend mixes linearly by opacity/255, e.g. source 100 and material 200 at
                    // opacity 168 give 165.
                    var next = blend(channel(output[pixel], shift), material, 168)
                    if (stitched) next = blend(next, channel(if (contrast) 0xE5C27D else zone.rgb, shift), if (contrast) 218 else 118)
                    color = color or (next shl shift)
                }
                output[pixel] = color
            }
        }
    }
    return InteriorRender(output, changed.count { it.toInt() != 0 }.toDouble() / source.size)
}

private fun blend(source: Int, material: Int, opacity: Int): Int =
    (source * (255 - opacity) + material * opacity) / 255

private fun channel(pixel: Int, shift: Int): Int = pixel ushr shift and 255

private val ColorShifts = intArrayOf(16, 8, 0)
