/*
 * Drives the stories screen end to end under Robolectric. It writes a story in the editor, opens
 * it, deletes it into the trash, then restores it from there. The repository sits on LocalRecords
 * in a temporary folder. Every step that waits on background work polls the semantic tree in real
 * time through AppStart.waitFor. The two private extensions count the nodes with a text or take
 * the first of them, because a title can appear in more than one node.
 */
package ru.rennono.inucar.papers

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.rennono.inucar.R
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.papers.stories.StoriesRepository
import ru.rennono.inucar.feature.papers.stories.StoryPath
import ru.rennono.inucar.start.AppStart

/** The story path: write a story, read it, move it to the trash and restore it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StoryPathTest {
    /**
     * screenRule returns the rule chain and the compose rule together. Only the chain is annotated
     * as a rule, so the compose rule runs once, inside the activity registration.
     */
    private val screen = screenRule()
    @get:Rule val rules = screen.first
    private val compose = screen.second
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun writeReadTrashAndRestoreAStory() {
        val activity = compose.activity
        // The vehicle id passed here must match the one given to StoryPath below, or the path
        // would list a different vehicle's stories.
        val repository = StoriesRepository(activity, LocalRecords(folder.root, "owner"), "veh-1")
        compose.setContent { StoryPath(repository, "veh-1") {} }
        // The path reads the stories on a background thread: wait in real time for it.
        AppStart.waitFor(compose) { compose.onAllNodesWithTextCount(activity.getString(R.string.papers_story_new)) > 0 }
        compose.onNodeWithText(activity.getString(R.string.papers_story_new)).performClick()
        // The draft is made on a background thread before the editor opens.
        AppStart.waitFor(compose) {
            compose.onAllNodes(hasSetTextAction() and hasText(activity.getString(R.string.papers_story_title_hint))).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNode(hasSetTextAction() and hasText(activity.getString(R.string.papers_story_title_hint)))
            .performTextInput("Замена масла")
        // The add button may sit below the visible area, so it is scrolled into view before the
        // click.
        compose.onNodeWithText(activity.getString(R.string.papers_story_add)).performScrollTo().performClick()
        // Saved: the editor closes and the path lists the story.
        AppStart.waitFor(compose, 10) { compose.onAllNodesWithTextCount(activity.getString(R.string.papers_story_path)) > 0 }
        // The first node is taken because the title may be shown in more than one node once the
        // story is listed.
        compose.onAllNodesWithTextFirst("Замена масла").performClick()
        compose.onNodeWithText(activity.getString(R.string.papers_story_delete)).performScrollTo().performClick()
        // The first tap asks for confirmation, and this second action performs the delete.
        compose.onNodeWithText(activity.getString(R.string.papers_story_delete_action)).performClick()
        // The trash heading appears only once the deleted story is listed there.
        AppStart.waitFor(compose, 10) { compose.onAllNodesWithTextCount(activity.getString(R.string.papers_story_trash)) > 0 }
        // Tapping the story in the trash restores it. The check below passes once no trash heading
        // is left.
        compose.onAllNodesWithTextFirst("Замена масла").performScrollTo().performClick()
        AppStart.waitFor(compose, 10) { compose.onAllNodesWithTextCount(activity.getString(R.string.papers_story_trash)) == 0 }
    }

    /**
     * Counts without asserting, so it can be polled while nodes are still missing.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(hasText(text)).fetchSemanticsNodes().size

    /**
     * Indexes the first match, where onNodeWithText would fail if several nodes carry the text.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextFirst(text: String) =
        onAllNodes(hasText(text))[0]
}
