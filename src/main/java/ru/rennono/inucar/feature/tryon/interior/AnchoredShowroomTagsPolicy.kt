/*
 * Runs one custom layout pass. It measures every child first, each capped at 46% of the layer
 * width with no minimum size, then places them in a layer that always takes the full incoming
 * maximum size. Tags are matched to anchors by list position.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import kotlin.math.roundToInt
import ru.rennono.inucar.ui.design.InUCarSpacing

/** Places the first child at the spacing offset, then pins each tag to its
 *  `showroomAnchors` fraction and clamps it inside the layer. */
internal object AnchoredShowroomTagsPolicy : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        val width = constraints.maxWidth
        val height = constraints.maxHeight
        // Requires at least one child, since first() throws on an empty list. The strip is
        // measured and paired with the pixel gap it will sit at.
        val strip = InUCarSpacing.s.roundToPx().let { gap ->
            measurables.first().measure(
                constraints.copy(minWidth = 0, maxWidth = (width * 0.46f).roundToInt(), minHeight = 0),
            ).let { placeable -> gap to placeable }
        }
        val (gap, strips) = strip
        val tags = measurables.drop(1).map { item ->
            item.measure(
                constraints.copy(minWidth = 0, maxWidth = (width * 0.46f).roundToInt(), minHeight = 0),
            )
        }
        return layout(width, height) {
            strips.place(gap, gap)
            // Centres a tag on its anchor. With width 1000, anchor 0.5 and a tag 200 wide, left is
            // 400; anchor 0.95 gives 850, which is clamped to 800. zip stops at the shorter list,
            // so extra tags are measured but never placed.
            showroomAnchors.zip(tags).forEach { (anchor, placeable) ->
                val left = (width * anchor.horizontalAlignment - placeable.width / 2f).roundToInt()
                val top = (height * anchor.verticalAlignment - placeable.height / 2f).roundToInt()
                placeable.place(
                    left.coerceIn(0, width - placeable.width),
                    top.coerceIn(0, height - placeable.height),
                )
            }
        }
    }
}
