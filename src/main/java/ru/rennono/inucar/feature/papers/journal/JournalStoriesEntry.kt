/*
 * Builds the journal's stories entry card, with a thumbnail mosaic and a subtitle. Look suggestion
 * sources are collected from the repository and filtered for the vehicle. Cover candidates come
 * from stories, then looks, then the vehicle photo. Up to three of them load through the
 * repository in a producer coroutine. EntryMosaic lays out however many covers loaded, and
 * EntryCover draws each one cropped.
 */
package ru.rennono.inucar.feature.papers.journal

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import java.time.ZoneId
import java.util.concurrent.CancellationException
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.currentAppLanguage
import ru.rennono.inucar.feature.papers.documents.PaperAttachment
import ru.rennono.inucar.feature.papers.stories.LookStorySource
import ru.rennono.inucar.feature.papers.stories.ServiceStorySource
import ru.rennono.inucar.feature.papers.stories.StoriesRepository
import ru.rennono.inucar.feature.papers.stories.Story
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarMediaSkeleton
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarThumbnailRow

/**
 * Shows the entry card and calls onOpen after haptic feedback when the whole card is tapped.
 */
@Composable
internal fun JournalStoriesEntry(
    stories: List<Story>,
    vehiclePhoto: String?,
    vehicleId: String?,
    repository: StoriesRepository,
    onOpen: () -> Unit,
) {
    // Only the first list of the emitted pair is used. The initial value of two empty lists means
    // there are no look suggestions until the flow emits.
    val lookSources = repository.suggestionSources
        .collectAsStateWithLifecycle(emptyList<LookStorySource>() to emptyList<ServiceStorySource>())
        .value
        .first
    // Keeps only the sources whose isAvailableFor check passes for this vehicleId, which may be
    // null.
    val lookSuggestions = lookSources.filter { it.isAvailableFor(vehicleId) }
    // Candidate order sets priority: story covers, then look images, then the vehicle photo last.
    // For example, two covered stories, one look and a photo give four candidates, and only the
    // first three can load.
    val coversInput = remember(vehiclePhoto, stories, lookSuggestions) {
        // A story is dropped when it has no cover or when media returns null for it. For a look,
        // the after image is preferred over the before image.
        stories.mapNotNull { story -> story.cover?.let(story::media) } +
            lookSuggestions.mapNotNull { it.after ?: it.before } +
            listOfNotNull(
                vehiclePhoto?.let {
                    PaperAttachment("vehicle", it)
                },
            )
    }
    // The producer restarts whenever the repository or the candidate list changes. A null value
    // means loading is still in progress.
    val covers by produceState<List<ByteArray>?>(null, repository, coversInput) {
        // Clearing the value on restart stops covers from the previous inputs from lingering while
        // the new ones load.
        value = null
        val loaded = mutableListOf<ByteArray>()
        // Reads covers in order until three have loaded.
        for (attachment in coversInput) {
            if (loaded.size == 3) break
            try {
                // A null read is skipped and does not count toward the three.
                val bytes = repository.readMedia(attachment) ?: continue
                loaded += bytes
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                // A cover that fails to load is skipped.
            }
        }
        // Published once, after the loop ends. It may hold fewer than three covers, or none.
        value = loaded
    }
    // The first story's sortDate is used as the latest date.
    val latest = stories.firstOrNull()?.sortDate
    // Stories take precedence over look suggestions, and the empty text is shown only when both
    // are absent.
    val subtitle = if (latest != null) {
        // Combines the pluralised story count with the latest date. The date is converted in the
        // system default zone and formatted by the current app language.
        stringResource(
            R.string.papers_story_entry_latest,
            pluralStringResource(
                R.plurals.papers_archive_entries,
                stories.size,
                stories.size,
            ),
            currentAppLanguage().dayMonth(latest.atZone(ZoneId.systemDefault()).toLocalDate()),
        )
    } else if (lookSuggestions.isNotEmpty()) {
        stringResource(
            R.string.papers_story_entry_from_looks,
            pluralStringResource(
                R.plurals.papers_story_entry_suggestions,
                lookSuggestions.size,
                lookSuggestions.size,
            ),
        )
    } else {
        stringResource(R.string.papers_story_entry_empty)
    }
    val haptics = LocalHapticFeedback.current
    InUCarCard(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button) {
                haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                onOpen()
            },
    ) {
        // A skeleton shows only while covers load and stories exist. With no stories, the mosaic
        // appears at once, as the empty placeholder until any look or vehicle covers arrive.
        InUCarThumbnailRow(
            title = stringResource(R.string.papers_story_title),
            subtitle = subtitle,
            badge = stringResource(R.string.papers_journal),
            thumbnail = {
                if (covers == null && stories.isNotEmpty()) {
                    InUCarMediaSkeleton(Modifier.fillMaxSize())
                } else {
                    EntryMosaic(covers ?: emptyList())
                }
            },
        )
    }
}

/**
 * Chooses a layout from the cover count: a drawn placeholder, one full image, two equal halves, or
 * one image beside a stack of two.
 */
@Composable
private fun EntryMosaic(
    covers: List<ByteArray>,
) {
    val gold = InUCarPalette.gold
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(InUCarRadius.card))
            .background(InUCarPalette.stage),
        contentAlignment = Alignment.Center,
    ) {
        when (covers.size) {
            // Draws a gold outline of a frame split by a vertical line. On the 24dp canvas the
            // frame starts at 14% of the height and its height is 72%, so it ends at 86%, where
            // the line also ends.
            0 -> Canvas(Modifier.size(24.dp)) {
                val stroke = 1.7.dp.toPx()
                val top = size.height * 0.14f
                drawRoundRect(
                    color = gold,
                    topLeft = Offset(size.width * 0.08f, top),
                    size = Size(size.width * 0.84f, size.height * 0.72f),
                    style = Stroke(width = stroke),
                )
                drawLine(
                    color = gold,
                    start = Offset(size.width / 2f, top),
                    end = Offset(size.width / 2f, size.height * 0.86f),
                    strokeWidth = stroke,
                )
            }
            1 -> EntryCover(covers[0], Modifier.fillMaxSize())
            else -> Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // In both multi-cover layouts, the first cover has weight 1.
                EntryCover(covers[0], Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                )
                // With exactly two covers, each takes half the width, less the 2dp gap. Only the
                // first three covers are ever shown.
                if (covers.size == 2) {
                    EntryCover(covers[1], Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    )
                } else {
                    // The first cover keeps the wider column; the next two stack beside it.
                    Column(
                        modifier = Modifier
                            .weight(0.72f)
                            .fillMaxHeight(),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        EntryCover(covers[1], Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        )
                        EntryCover(covers[2], Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Decodes the bytes with Coil and crops them to fill the given bounds. The image has no content
 * description, so accessibility services skip it.
 */
@Composable
private fun EntryCover(bytes: ByteArray, modifier: Modifier) {
    AsyncImage(
        model = bytes,
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Crop,
    )
}
