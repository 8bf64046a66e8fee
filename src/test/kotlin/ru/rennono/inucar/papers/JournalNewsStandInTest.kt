/*
 * Checks that JournalNewsRepository serves a live feed or the bundled editorial feed according to
 * the application's FLAG_DEBUGGABLE bit alone. Both tests pass internalLive = true, so only the
 * flag differs between them. StandIn.start() runs before each test.
 */
package ru.rennono.inucar.papers

import android.app.Application
import android.content.pm.ApplicationInfo
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.rennono.inucar.feature.papers.journal.JournalNewsRepository
import ru.rennono.inucar.stubs.StandIn

/** The lab journal's news: the live feed of journal.example in a debug build, else the bundled editorial feed. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class JournalNewsStandInTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Before fun start() { StandIn.start() }

    @Test
    fun debugBuildReadsTheLiveFeed() = runBlocking<Unit> {
        // OR sets the debuggable bit on the shared application context. Each test sets or clears
        // the bit itself, so it does not depend on the state left by another test.
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val news = JournalNewsRepository(context, internalLive = true)
        assertTrue(news.isLive)
        val feed = news.refresh()
        // single() also requires the feed to hold exactly one item.
        assertEquals("live-osago-check", feed.items.single().id)
        assertFalse(feed.isEditorialSnapshot)
    }

    @Test
    fun releaseBuildShowsTheBundledEditorialFeed() = runBlocking<Unit> {
        // AND with the inverted mask clears only the debuggable bit and leaves the other flags as
        // they were.
        context.applicationInfo.flags = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        val news = JournalNewsRepository(context, internalLive = true)
        assertFalse(news.isLive)
        val feed = news.refresh()
        assertTrue(feed.isEditorialSnapshot && feed.displayItems.isNotEmpty())
    }
}
