/*
 * Models a page outline as four normalized corners that can only be built when convex, starting
 * from the full image. Drags go through move, which clamps the point and keeps the old quad if the
 * result would not be convex; outputSize then derives the rectified pixel size.
 */
package ru.rennono.inucar.feature.papers.documents

import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Normalized quadrilateral whose corners always form a convex page outline;
 * every drag is validated through [from] before it is accepted.
 */
data class ScanQuad private constructor(val corners: List<ScanPoint>) {
    companion object {
        val fullImage = ScanQuad(
            listOf(
                ScanPoint(0f, 0f),
                ScanPoint(1f, 0f),
                ScanPoint(1f, 1f),
                ScanPoint(0f, 1f),
            ),
        )

        fun from(corners: List<ScanPoint>): ScanQuad? {
            if (corners.size != 4) return null
            // Each consecutive corner triple must have a cross product above 0.002, so corners run
            // one fixed way round and no turn is near straight; for fullImage's first triple this
            // is 1*1-0*1=1.
            val convex = corners.indices.all { index ->
                val a = corners[index]
                val b = corners[(index + 1) % 4]
                val c = corners[(index + 2) % 4]
                (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x) > 0.002f
            }
            return if (convex) ScanQuad(corners.toList()) else null
        }
    }

    fun move(index: Int, x: Float, y: Float): ScanQuad {
        // Non-finite input leaves the quad unchanged.
        if (!x.isFinite() || !y.isFinite()) return this
        val edited = corners.toMutableList().also {
            it[index] = ScanPoint(x.coerceIn(0f, 1f), y.coerceIn(0f, 1f))
        }
        return from(edited) ?: this
    }

    /** Page size in pixels for the given source size, capped at 2200 on the longer side. */
    fun outputSize(width: Int, height: Int): Pair<Int, Int> {
        fun edge(from: Int, to: Int): Float {
            val a = corners[from]
            val b = corners[to]
            return hypot((a.x - b.x) * width, (a.y - b.y) * height)
        }
        val raw = max(max(edge(0, 1), edge(3, 2)), max(edge(0, 3), edge(1, 2)))
        // A longest edge of 4400 px gives scale 0.5, and smaller pages are never enlarged.
        val scale = min(1f, 2200f / raw)
        // Width comes from the top and bottom edges, height from the left and right.
        val out = max(1, (max(edge(0, 1), edge(3, 2)) * scale).roundToInt()) to
            max(1, (max(edge(0, 3), edge(1, 2)) * scale).roundToInt())
        return out
    }
}
