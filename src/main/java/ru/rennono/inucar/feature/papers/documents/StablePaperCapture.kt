/*
 * Reports readiness once detected quads stay within 0.04 per coordinate of the same reference quad
 * for at least 650 ms; a larger move or null resets the reference and timer.
 */
package ru.rennono.inucar.feature.papers.documents

import kotlin.math.abs

class StablePaperCapture {
    private var last: ScanQuad? = null
    private var since = 0L

    fun ready(quad: ScanQuad?, at: Long): Boolean {
        val stable = quad != null && last?.corners?.zip(quad.corners)?.all { (a, b) ->
            abs(a.x - b.x) < 0.04f && abs(a.y - b.y) < 0.04f
        } == true
        if (!stable) {
            last = quad
            since = at
        }
        return stable && at - since >= 650L
    }
}
