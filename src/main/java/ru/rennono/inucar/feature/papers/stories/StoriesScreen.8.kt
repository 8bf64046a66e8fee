/*
 * Renders one story as a scrolling column: its title, its date, then each content block in list
 * order, followed by share and delete buttons. Deleting is two-step: the delete button only sets a
 * local flag, and a confirmation dialog built from three string resources decides whether onRemove
 * runs.
 */
package ru.rennono.inucar.feature.papers.stories

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.papers.documents.PaperPreview
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

@Composable
internal fun StoryReader(
    story: Story,
    repository: StoriesRepository,
    busy: Boolean,
    onShare: () -> Unit,
    onRemove: () -> Unit,
) {
    // Local flag that is true while the delete confirmation dialog is open. It is set only by the
    // delete button and cleared by either dialog callback.
    var confirmation by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
    ) {
        Text(story.title, style = InUCarType.title)
        Text(storyDate(story))
        // Blocks are matched on their type string. A "text" or "passport" block whose text is null
        // renders nothing. Photo and pair blocks load their images through storyBytes with this
        // story and repository.
        story.blocks.forEach { block ->
            when (block.type) {
                "text", "passport" -> block.text?.let { Text(it) }
                "photo" -> PaperPreview(
                    storyBytes(story, block.photo, repository),
                    tapToView = true,
                    modifier = Modifier.height(310.dp).fillMaxWidth(),
                )
                "pair" -> StoryComparison(
                    storyBytes(story, block.before, repository),
                    storyBytes(story, block.after, repository),
                )
                // Missing or unrecognised block types get a placeholder line
                else -> Text(stringResource(R.string.papers_story_unknown_block))
            }
        }
        // While busy is true, both buttons are disabled, so neither share nor delete can start.
        InUCarButton(
            text = stringResource(R.string.papers_share),
            onClick = onShare,
            enabled = !busy,
            style = InUCarButtonStyle.Text,
        )
        InUCarButton(
            text = stringResource(R.string.papers_story_delete),
            onClick = { confirmation = true },
            enabled = !busy,
            style = InUCarButtonStyle.Text,
        )
    }
    if (confirmation) {
        // The first callback only closes the dialog. The second clears the flag before calling
        // onRemove, so the dialog is dismissed even if the removal changes the screen.
        StoryConfirmation(
            R.string.papers_story_delete,
            R.string.papers_story_delete_body,
            R.string.papers_story_delete_action,
            { confirmation = false },
            { confirmation = false; onRemove() },
        )
    }
}
