/*
 * Checks that a StudioBookStore given a LocalRecords moves a book saved without records into those
 * records. The move leaves a records-migrated marker inside the one folder under files/Studio.
 * Later client saves go into the records as pending entries. A store built without records still
 * reads the old book with only the first client, which shows the later save never reached it.
 */
package ru.rennono.inucar.studiowork.core

import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.studiowork.StudioBookStore
import ru.rennono.inucar.feature.studiowork.StudioClient
import ru.rennono.inucar.feature.studiowork.studioEntries

/** The device book (legacy studio.json) moves once into the account's records, which then carry every edit. */
class StudioBookMigrationTest {
    @get:Rule val folder = TemporaryFolder()

    private val account = "0b5c52ad-97a4-4d3e-8f3e-1f6c3a0c2d11"
    private val now = Instant.parse("2026-03-10T10:00:00Z")

    @Test
    fun legacyBookMovesIntoRecordsOnce() = runBlocking {
        val files = folder.newFolder("files")
        val anna = StudioClient(UUID.randomUUID().toString(), now, "Анна", "+7 900 000-00-00")
        // A store built without records writes the old-style book under files, which gives the
        // migration something to move.
        StudioBookStore(files, account).saveClient(anna)

        val records = LocalRecords(folder.newFolder("records"), account)
        assertEquals(listOf(anna), StudioBookStore(files, account, records).read().book.clients)
        // listFiles()!!.single() requires exactly one folder under Studio, and the marker file
        // sits inside that folder.
        val marker = File(File(files, "Studio").listFiles()!!.single(), "records-migrated")
        assertTrue(marker.isFile)
        // These keys are kept so the test can show that the later save adds to the imported
        // entries rather than replacing them.
        val imported = records.snapshot().studioEntries().keys

        // A later edit goes to the records (pushed by the studio sync), not into studio.json again.
        val boris = StudioClient(UUID.randomUUID().toString(), now, "Борис", "+7 900 000-00-01")
        val reopened = StudioBookStore(files, account, records)
        reopened.saveClient(boris)
        assertEquals(listOf("Анна", "Борис"), reopened.read().book.clients.map { it.name }.sorted())
        val entries = records.snapshot().studioEntries()
        assertTrue(entries.keys.containsAll(imported))
        assertTrue(entries.values.any { it.pending && it.record.id == boris.id })
        // The old book still holds only the first client, so the second save went to the records
        // alone.
        assertEquals(listOf(anna), StudioBookStore(files, account).read().book.clients)
    }
}
