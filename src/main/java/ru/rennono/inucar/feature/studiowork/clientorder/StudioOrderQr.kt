/*
 * Encodes the link into a QR matrix once per URL and draws each dark module as a black square on a
 * white rounded card. orderQrLayout picks a whole-pixel module size and centring offsets that
 * leave a four-module quiet zone, so every cell lands on integer coordinates. If encoding yields
 * null, nothing is emitted. If the canvas is too small for one pixel per module, the card stays
 * blank.
 */
package ru.rennono.inucar.feature.studiowork.clientorder

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing

/** QR-код ссылки, закодированный локально и нарисованный на Canvas. */
@Composable
fun StudioOrderQr(
    url: String,
    modifier: Modifier = Modifier,
) {
    // Keyed on url, so encoding reruns only when the link changes; a null matrix returns before
    // any layout is emitted.
    val matrix = remember(url) { OrderQrEncoder.encode(url) } ?: return
    val qrDescription = stringResource(R.string.swb_link_qr)
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(
            modifier = Modifier
                .widthIn(max = 220.dp + InUCarSpacing.m * 2)
                .fillMaxWidth()
                .aspectRatio(1f)
                .background(Color.White, RoundedCornerShape(InUCarRadius.card))
                .semantics(mergeDescendants = false) {
                    contentDescription = qrDescription
                }
                .padding(InUCarSpacing.m),
        ) {
            // The canvas size here is measured inside the padding; a null layout skips drawing but
            // keeps the white background.
            val layout = orderQrLayout(size.width.toInt(), size.height.toInt(), matrix.size) ?: return@Canvas
            val cell = Size(layout.pitch.toFloat(), layout.pitch.toFloat())
            // The matrix is treated as square and indexed as rows then columns, so matrix[y][x] is
            // row y, column x.
            for (y in matrix.indices) for (x in matrix.indices) {
                if (!matrix[y][x]) continue
                drawRect(
                    Color.Black,
                    topLeft = Offset(
                        (layout.left + layout.pitch * x).toFloat(),
                        (layout.top + layout.pitch * y).toFloat(),
                    ),
                    size = cell,
                )
            }
        }
    }
}

internal fun orderQrLayout(
    width: Int,
    height: Int,
    modules: Int,
): OrderQrLayout? {
    // Четыре модуля пустого поля с каждой стороны.
    val margin = 4
    // Example: a 200-pixel square with 25 modules gives 200 / 33 = 6, a side of 150 and offsets of
    // (200 - 150) / 2 = 25.
    val pitch = minOf(width, height) / (modules + margin * 2)
    // Integer division gives zero whenever the shorter side is under modules + 8 pixels.
    if (pitch < 1) return null
    val side = pitch * modules
    return OrderQrLayout(pitch, (width - side) / 2, (height - side) / 2)
}
