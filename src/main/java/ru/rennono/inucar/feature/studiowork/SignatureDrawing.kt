package ru.rennono.inucar.feature.studiowork

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import java.io.ByteArrayOutputStream

// A signature drawn on a pad: the finished strokes and the one in progress, each point as a
// fraction of the pad's width and height.
class SignatureDrawing {
    var strokes by mutableStateOf<List<List<Offset>>>(emptyList())
        private set
    var active by mutableStateOf<List<Offset>>(emptyList())
        private set

    // A lone tap leaves a dot, which is no signature: some stroke must have length.
    val valid: Boolean get() = strokes.any { it.size > 1 }

    fun begin(point: Offset) {
        active = listOf(point)
    }

    fun move(point: Offset) {
        if (active.isNotEmpty()) active = active + point
    }

    fun finish() {
        if (active.isNotEmpty()) strokes = strokes + listOf(active)
        active = emptyList()
    }

    fun cancel() {
        active = emptyList()
    }

    fun clear() {
        strokes = emptyList()
        active = emptyList()
    }

    // The finished strokes in black on a transparent PNG cropped to the ink. Points are laid out
    // on a 400×160 pad, the pad's size on a phone. Only a drawing with strokes has a picture.
    fun png(): ByteArray {
        val crop = studioSignatureCrop(strokes.flatten(), PadWidth, PadHeight)
        val bitmap = Bitmap.createBitmap(crop.width, crop.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            style = Paint.Style.STROKE
            strokeWidth = 2.5f * crop.scale
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        strokes.forEach { stroke ->
            val points = stroke.map(crop::position)
            val first = points.first()
            if (points.size == 1) {
                canvas.drawPoint(first.x, first.y, paint)
            } else {
                val path = Path().apply {
                    moveTo(first.x, first.y)
                    points.drop(1).forEach { lineTo(it.x, it.y) }
                }
                canvas.drawPath(path, paint)
            }
        }
        return ByteArrayOutputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            bitmap.recycle()
            out.toByteArray()
        }
    }

    private companion object {
        const val PadWidth = 400f
        const val PadHeight = 160f
    }
}
