/*
 * Drives PapersWiring.LabJournal directly in the activity of screenRule's compose handle, in a
 * build marked debuggable, with LocalRecords in a temporary folder. The test takes one path in
 * order: open a live news article, go back, open the stories, create a draft, add it, prepare the
 * JSON archive and share it. It ends by checking that the intent sent to the chooser carries JSON.
 * Each step waits for its target text first, because stories and drafts are produced off the main
 * thread.
 */
package ru.rennono.inucar.papers

import android.content.Intent
import android.content.pm.ApplicationInfo
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import ru.rennono.inucar.R
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.ui.LocalAccountRecords
import ru.rennono.inucar.ui.wiring.PapersWiring

/** The lab journal of a debug build, from PapersWiring.LabJournal (the try-on lab's entry): live news, the story path, the stories' archive. */
@RunWith(AndroidJUnit4::class)
class JournalJobsTest {
    /**
     * screenRule returns a pair: the rule, which is registered below, and the compose handle whose
     * activity the test uses.
     */
    private val screen = screenRule()
    @get:Rule val rules = screen.first
    private val compose = screen.second
    @get:Rule val folder = TemporaryFolder()

    private fun waitText(text: String) = AppStart.waitFor(compose) { count(text) > 0 }

    /**
     * hasText matches the whole text here, not a substring, so the counts are exact.
     */
    private fun count(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    @Test
    fun labJournalShowsTheLiveNewsAndTheStoriesAreWrittenAndExported() {
        AppStart.bringUp()
        // Clears FileProvider's cached roots, so the final share resolves against this test's
        // directories.
        freshFileProviders()
        val activity = compose.activity
        // The debuggable flag is set before setContent so that the journal composes as a debug
        // build, which is where news is read live.
        activity.applicationInfo.flags = activity.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val local = LocalRecords(folder.root, "owner")
        compose.setContent {
            // The same records are provided as the composition local and passed as the argument.
            // The trailing callback does nothing.
            CompositionLocalProvider(LocalAccountRecords provides local) { PapersWiring.LabJournal(local, "veh-1") {} }
        }
        val title = "Проверка полиса по номеру автомобиля"
        AppStart.waitFor(compose) {
            // performScrollToNode throws while the list does not yet contain the title.
            // runCatching turns that into false, so the wait retries until the news loads.
            runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(title)) }.isSuccess
        }
        compose.onNode(hasText(title)).performClick()
        waitText("Полис можно проверить на сайте РСА по госномеру или VIN.")
        // Going back leaves the article and returns to the journal list.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(AppStart.string(R.string.papers_journal_stories)))
        compose.onAllNodes(hasText(AppStart.string(R.string.papers_journal_stories)))[0].performClick()
        // The path reads the stories on a background thread.
        waitText(AppStart.string(R.string.papers_story_new))
        compose.onNodeWithText(AppStart.string(R.string.papers_story_new)).performClick()
        // The draft is made on a background thread before the editor opens.
        val titleField = hasSetTextAction() and hasText(AppStart.string(R.string.papers_story_title_hint))
        AppStart.waitFor(compose) { compose.onAllNodes(titleField).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction() and hasText(AppStart.string(R.string.papers_story_title_hint))).performTextInput("Замена масла")
        // The button may be below the fold, so it is scrolled into view before the click.
        compose.onNodeWithText(AppStart.string(R.string.papers_story_add)).performScrollTo().performClick()
        AppStart.waitFor(compose, 10) { count(AppStart.string(R.string.papers_story_path)) > 0 }
        // The JSON archive of the stories, shared.
        compose.onAllNodes(hasText(AppStart.string(R.string.papers_archive_prepare)))[0].performScrollTo().performClick()
        AppStart.waitFor(compose) { count(AppStart.string(R.string.papers_share)) > 0 }
        // A failed scroll is ignored, and the click is attempted anyway.
        compose.onNodeWithText(AppStart.string(R.string.papers_share)).apply { runCatching { performScrollTo() } }.performClick()
        // peekNextStartedActivity leaves the intent in the queue, so nextStartedActivity on the
        // next line still receives it.
        AppStart.waitFor(compose, 30) { shadowOf(activity).peekNextStartedActivity() != null }
        // The started intent wraps the real send intent in EXTRA_INTENT, and the send intent is
        // read from there.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "application/json", send.action to send.type)
    }
}
