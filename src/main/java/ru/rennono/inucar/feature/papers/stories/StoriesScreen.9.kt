/*
 * Shows a story's before and after images in one of three modes picked by chips, and loads a story
 * attachment's bytes as Compose state. StoryComparison keeps the chosen mode and slider position
 * in remembered state. In compare mode it stacks both previews and clips the upper one to the
 * slider's share of the width. storyBytes keeps one flow per set of inputs and collects it with
 * the lifecycle.
 */
package ru.rennono.inucar.feature.papers.stories

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.papers.documents.PaperPreview
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing

// This file holds part of the stories screen: the before/compare/after comparison view
// with its chips, preview pair and slider, and the loader that reads a story's bytes.
@Composable
internal fun StoryComparison(before: ByteArray?, after: ByteArray?) {
    // The chip index is the mode: 0 shows before, 1 compares, 2 shows after.
    val modes = listOf(R.string.papers_story_before, R.string.papers_story_compare_by, R.string.papers_story_after)
    // Starts in compare mode; remember keeps the choice across recompositions but not across a
    // configuration change.
    var selected by remember { mutableIntStateOf(1) }
    // Share of the width, from 0 to 1, where the after image ends; this matches the Slider's
    // default range.
    var fraction by remember { mutableStateOf(0.5f) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        modes.forEachIndexed { index, label ->
            FilterChip(
                selected = index == selected,
                onClick = { selected = index },
                label = { Text(stringResource(label)) },
                shape = RoundedCornerShape(InUCarRadius.control),
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = InUCarPalette.elevated,
                    labelColor = InUCarPalette.secondaryText,
                    selectedContainerColor = InUCarPalette.pressed,
                    selectedLabelColor = InUCarPalette.gold
                ),
                border = androidx.compose.foundation.BorderStroke(1.dp, if (index == selected) InUCarPalette.gold else InUCarPalette.separator)
            )
        }
    }
    // Every branch uses this size and shape, so switching modes keeps the area at 310dp high.
    val lockedModifier = Modifier
        .height(310.dp)
        .fillMaxWidth()
        .clip(RoundedCornerShape(InUCarRadius.card))
        .background(InUCarPalette.stage)
    // Compare needs both images, so if either is null a single preview is shown even with compare
    // selected.
    if (selected == 0 || selected == 2 || before == null || after == null) {
        // With compare selected and after null, before is shown; with after selected and after
        // null, before is shown as well.
        PaperPreview(if (selected == 0 || after == null) before else after, true, modifier = lockedModifier)
    } else {
        Box(lockedModifier, contentAlignment = Alignment.TopStart) {
            PaperPreview(before, true, modifier = Modifier.matchParentSize())
            PaperPreview(
                after,
                true,
                modifier =
                    Modifier.matchParentSize().drawWithContent {
                        // Only the left part of the "after" image, up to the slider position, is drawn over "before".
                        val split = size.width * fraction
                        // With a width of 300 and a fraction of 0.5, split is 150, so after covers
                        // x from 0 to 150 and before shows from 150 to 300.
                        clipRect(0f, 0f, split, size.height, ClipOp.Intersect) {
                            this@drawWithContent.drawContent()
                        }
                    }
            )
        }
        // Dragging updates fraction, which redraws the clip above.
        Slider(value = fraction, onValueChange = { fraction = it })
    }
}

@Composable
fun storyBytes(story: Story, media: String?, repository: StoriesRepository): ByteArray? {
    // Keyed on every input, so recompositions reuse one flow and a new load starts only when an
    // input changes.
    val flow: Flow<ByteArray?> = remember(story, media, repository) {
        // A failed load shows as no bytes instead of crashing the screen.
        repository.attachment(media?.let { story.media(it) }).catch { emit(null) }
    }
    // Stays null until the first emission, and collection pauses while the lifecycle is below
    // started.
    val bytes by flow.collectAsStateWithLifecycle(null)
    return bytes
}
