/*
 * Checks directory rules that need no server. It covers how search input is trimmed and capped,
 * and that the blocklist keeps what change writes. It also covers how a trial contact string is
 * split into a phone and a Telegram handle, and that the snapshot store drops its oldest file when
 * a save would go past its limit.
 */
package ru.rennono.inucar.studios

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.robolectric.annotation.Config
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.rennono.inucar.feature.studios.StudioDirectoryBlocklist
import ru.rennono.inucar.feature.studios.StudioSearchRequest
import ru.rennono.inucar.feature.studios.StudioSnapshot
import ru.rennono.inucar.feature.studios.StudiosSnapshotStore
import ru.rennono.inucar.feature.studios.TrialContact
import ru.rennono.inucar.feature.studios.parseTrialContact
import kotlinx.serialization.builtins.serializer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StudiosDirectoryRulesTest {
    /**
     * Gives the snapshot store a directory that is deleted after the test.
     */
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun searchFiltersAreCleanedAndBlankOnesDropped() {
        // The tab and newline around the query are trimmed; a city made only of spaces becomes
        // null.
        val request = StudioSearchRequest.fromInput("\tДетейлинг\n", "   ")
        assertEquals("Детейлинг", request.query)
        assertNull(request.city)
        // A 200-character query is cut to 80.
        assertEquals(80, StudioSearchRequest.fromInput("я".repeat(200), "").query?.length)
    }

    @Test
    fun blockedStudiosAreKeptAcrossReads() = runBlocking {
        // change receives the current set and stores whatever it returns; read and blocked both
        // reflect it.
        val blocklist = StudioDirectoryBlocklist.get(ApplicationProvider.getApplicationContext())
        blocklist.change { it + "l18kc0pjkkfw" }
        assertEquals(setOf("l18kc0pjkkfw"), blocklist.read())
        blocklist.change { emptySet() }
        assertEquals(emptySet<String>(), blocklist.blocked.value)
    }

    @Test
    fun trialContactIsSplitIntoPhoneAndTelegram() {
        // A phone and a handle separated by a comma fill both parts. A bare word becomes a handle
        // with '@' and an empty phone. Blank input is Empty, and three digits are Invalid.
        assertEquals(TrialContact.Value("+7 (912) 345-67-89", "@studio_spb"), "+7 (912) 345-67-89, @studio_spb".parseTrialContact())
        assertEquals(TrialContact.Value("", "@studio_spb"), "studio_spb".parseTrialContact())
        assertEquals(TrialContact.Empty, "  ".parseTrialContact())
        assertEquals(TrialContact.Invalid, "123".parseTrialContact())
    }

    @Test
    fun oldestSnapshotsGoFirstWhenTheStoreIsFull() {
        val directory = folder.newFolder()
        // A limit of 2, so the third save has to evict one file.
        val store = StudiosSnapshotStore(directory, maximumFiles = 2)
        listOf("a", "b", "c").forEachIndexed { index, key ->
            store.save(key, String.serializer(), StudioSnapshot(index.toLong(), key))
            // Each save is the newest file, so "a" is the oldest when "c" arrives.
            directory.listFiles()!!.forEach { it.setLastModified(it.lastModified() - 10_000) }
        }
        // When c is saved, a has been moved back 20 s and b 10 s, so a is the file removed.
        assertNull(store.read("a", String.serializer()))
        assertEquals("c", store.read("c", String.serializer())?.value)
    }
}
