/*
 * An immutable, serializable accident sketch: two vehicle positions with headings, optional end
 * points and an impact mark, and freehand road strokes. Edits return modified copies instead of
 * changing the object.
 */
package ru.rennono.inucar.feature.europrotocol

import kotlinx.serialization.Serializable

@Serializable
data class EuroSketch(
    val a: EuroPoint = EuroPoint(0.35, 0.52),
    val b: EuroPoint = EuroPoint(0.65, 0.52),
    val angleA: Int = 0,
    val angleB: Int = 180,
    val endA: EuroPoint? = null,
    val endB: EuroPoint? = null,
    val impact: EuroPoint? = null,
    val roads: List<List<EuroPoint>> = emptyList(),
    val roadNote: String = ""
) {
    fun mark(tool: EuroSketchTool, point: EuroPoint): EuroSketch {
        val moved = point.clamp(.05, .95)
        return when (tool) {
            EuroSketchTool.A -> copy(a = moved)
            EuroSketchTool.B -> copy(b = moved)
            EuroSketchTool.EndA -> copy(endA = moved)
            EuroSketchTool.EndB -> copy(endB = moved)
            EuroSketchTool.Impact -> copy(impact = moved)
            // Road strokes are added only through addRoad, so marking with this tool returns the
            // sketch unchanged.
            EuroSketchTool.Road -> this
        }
    }

    fun addRoad(points: List<EuroPoint>): EuroSketch {
        // Stops at 24 strokes and skips empty input by returning the same instance; longer strokes
        // keep only their first 240 points.
        if (roads.size >= 24 || points.isEmpty()) return this
        val normalized = points.take(240).map { it.clamp(.05, .95) }
        return copy(roads = roads + listOf(normalized))
    }
}
