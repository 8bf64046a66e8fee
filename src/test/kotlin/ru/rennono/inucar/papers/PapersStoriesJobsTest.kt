/*
 * Composes PapersWiring.LabJournal directly in a test activity, writes a story, and checks two
 * things: sharing it as two PNG cards, and sending it to the trash and restoring it.
 * openWrittenStory registers the papers file provider, marks the app debuggable and supplies
 * LocalRecords in a temporary folder before any content is set. Native graphics mode makes the
 * cards really drawn, so the decoded sizes are meaningful.
 */
package ru.rennono.inucar.papers

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.rennono.inucar.R
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.papers.documents.PapersFileProvider
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.ui.LocalAccountRecords
import ru.rennono.inucar.ui.wiring.PapersWiring

/** Stories in the lab journal of a debug build (PapersWiring.LabJournal, the try-on lab's entry): a story shared as PNG cards (1080x1920 and 1080x1350) from its reader, and the 30-day trash. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PapersStoriesJobsTest {
    /**
     * screenRule() returns a pair: the rule to register with JUnit, and the compose handle the
     * tests drive.
     */
    private val screen = screenRule()
    @get:Rule val rules = screen.first
    private val compose = screen.second
    @get:Rule val folder = TemporaryFolder()

    private fun count(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    /**
     * Scrolling fails for nodes outside a scrollable container, so the failure is ignored and the
     * tap goes ahead.
     */
    private fun tap(text: String) = compose.onAllNodes(hasText(text))[0].apply { runCatching { performScrollTo() } }.performClick()

    /** The lab journal of a debug build with a written story open in its reader. */
    private fun openWrittenStory(): android.app.Activity {
        AppStart.bringUp()
        freshFileProviders()
        val activity = compose.activity
        // Creates the provider for its declared authority, so the shared card URIs can be opened
        // through contentResolver.
        Robolectric.buildContentProvider(PapersFileProvider::class.java)
            .create(activity.packageManager.resolveContentProvider("ru.rennono.inucar.papers.files", PackageManager.GET_META_DATA)!!)
        // The debuggable flag is set before setContent, so the journal composes as in a debug
        // build.
        activity.applicationInfo.flags = activity.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val local = LocalRecords(folder.root, "owner")
        compose.setContent {
            // The same records go both to the journal and into LocalAccountRecords.
            CompositionLocalProvider(LocalAccountRecords provides local) { PapersWiring.LabJournal(local, "veh-1") {} }
        }
        val stories = AppStart.string(R.string.papers_journal_stories)
        // The stories entry may be off screen, so the test retries scrolling to it until it is
        // there.
        AppStart.waitFor(compose) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(stories)) }.isSuccess }
        tap(stories)
        AppStart.waitFor(compose) { count(AppStart.string(R.string.papers_story_new)) > 0 }
        tap(AppStart.string(R.string.papers_story_new))
        val title = hasSetTextAction() and hasText(AppStart.string(R.string.papers_story_title_hint))
        AppStart.waitFor(compose) { compose.onAllNodes(title).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(title).performTextInput("Полировка кузова")
        tap(AppStart.string(R.string.papers_story_add))
        // Waits up to 10 seconds after adding, then opens the story by its title.
        AppStart.waitFor(compose, 10) { count(AppStart.string(R.string.papers_story_path)) > 0 }
        tap("Полировка кузова")
        return activity
    }

    @Test
    fun storyIsSharedAsTwoPngCards() {
        val activity = openWrittenStory()
        tap(AppStart.string(R.string.papers_share))
        // The preview draws both cards, then shares them together.
        AppStart.waitFor(compose, 30) { count(AppStart.string(R.string.papers_export_post)) > 0 }
        tap(AppStart.string(R.string.journal_lab_open_share))
        var chooser: Intent? = null
        AppStart.waitFor(compose, 30) {
            chooser = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // Both cards go out together in one ACTION_SEND_MULTIPLE of type image/png.
        assertEquals(Intent.ACTION_SEND_MULTIPLE to "image/png", send.action to send.type)
        // Each stream is decoded to learn its size. The expected order is the 1080x1920 card
        // first, then the 1080x1350 card.
        val cards = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.map { uri ->
            activity.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }.let { it.width to it.height }
        }
        assertEquals(listOf(1080 to 1920, 1080 to 1350), cards)
    }

    @Test
    fun storyGoesToTheTrashAndIsRestored() {
        openWrittenStory()
        // Delete and confirm move the story to the trash, whose label then appears.
        tap(AppStart.string(R.string.papers_story_delete))
        tap(AppStart.string(R.string.papers_story_delete_action))
        AppStart.waitFor(compose, 10) { count(AppStart.string(R.string.papers_story_trash)) > 0 }
        // Tapping the story in the trash restores it. The test ends once the trash label is gone
        // and the title is listed again.
        tap("Полировка кузова")
        AppStart.waitFor(compose, 10) { count(AppStart.string(R.string.papers_story_trash)) == 0 && count("Полировка кузова") > 0 }
    }
}
