/*
 * Builds the tappable summary card for one story. It fetches the cover bytes through storyBytes
 * with the repository and formats the date and invested amount, then hands all three to one of two
 * layouts.
 */
package ru.rennono.inucar.feature.papers.stories

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.papers.documents.PaperPreview
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarThumbnailRow
import ru.rennono.inucar.ui.design.InUCarType

// Clickable card with a story's title, date and invested amount; shows a cover preview
// when the cover bytes are available, otherwise a plain column of text.
@Composable
fun StorySummary(story: Story, repository: StoriesRepository, open: () -> Unit) {
    // The whole card width is the tap target, and Role.Button lets accessibility services announce
    // it as a button that runs open.
    InUCarCard(Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = open)) {
        val cover = storyBytes(story, story.cover, repository)
        val date = storyDate(story)
        // Cost stays null when the story has no price, so neither layout shows an invested line.
        val cost = story.price?.let { stringResource(R.string.papers_story_invested, storyRubles(it)) }
        cover?.let {
            // A non-null cover chooses the thumbnail layout; a null cover falls through to the
            // text column below.
            InUCarThumbnailRow(
                title = story.title,
                subtitle = date,
                detail = cost,
                thumbnail = {
                    PaperPreview(
                        it,
                        tapToView = true,
                        modifier = Modifier.fillMaxSize(),
                    )
                },
            )
            // Returning here ends the card content, so the text column is not drawn under the
            // thumbnail row as well.
            return@InUCarCard
        }
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
            Text(story.title, style = InUCarType.heading)
            Text(date, style = InUCarType.label, color = InUCarPalette.secondaryText)
            cost?.let { Text(it, style = InUCarType.dataSmall, color = InUCarPalette.secondaryText) }
        }
    }
}
