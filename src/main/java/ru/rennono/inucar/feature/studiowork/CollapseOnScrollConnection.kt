package ru.rennono.inucar.feature.studiowork

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import kotlin.ranges.coerceAtLeast

/**
 * Связь вложенной прокрутки: копит прокрученное расстояние по вертикали (в dp, не ниже нуля)
 * и по нему через [studioPhoneChromeCollapsed] решает, свернуть ли хром.
 */
class CollapseOnScrollConnection(
    private val density: Float,
    private val collapsed: MutableState<Boolean>,
) : NestedScrollConnection {
    private var offset = 0f
    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        val previous = offset
        // Forward scrolling reports negative consumed.y, so offset grows. Dividing by density
        // turns pixels into dp: -30 px at density 3 adds 10 dp.
        offset = (offset - consumed.y / density).coerceAtLeast(0f)
        collapsed.value = studioPhoneChromeCollapsed(collapsed.value, previous, offset)
        // Consumes nothing, so all scroll still reaches the parents.
        return Offset.Zero
    }
}
