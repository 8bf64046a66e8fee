/*
 * Runs LocalRecords with AccountSyncEngine against the in-memory Server to pin the sync conflict
 * rules. A pending flag survives a reload, and a synced copy takes a remote edit even when the
 * remote timestamp is older. An unsynced local edit or delete beats an older remote edit and is
 * pushed. A remote tombstone removes a synced record from disk. Each conflict test syncs once
 * first, so the local copy starts in the synced state.
 */
package ru.rennono.inucar.data.local

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import ru.rennono.inucar.data.sync.AccountSyncEngine
import ru.rennono.inucar.data.sync.PutResult
import ru.rennono.inucar.data.sync.SyncPage
import ru.rennono.inucar.data.sync.SyncRecord
import ru.rennono.inucar.data.sync.SyncTransport

class LocalRecordsTest {
    @get:Rule val folder = TemporaryFolder()

    private val account = "0b5c52ad-97a4-4d3e-8f3e-1f6c3a0c2d11"

    /**
     * Every call builds a new LocalRecords on the same folder and account, so each instance reads
     * what earlier ones wrote.
     */
    private fun records() = LocalRecords(folder.root, account)

    private fun car(name: String) = JsonObject(mapOf("nickname" to JsonPrimitive(name)))

    @Test
    fun savedRecordsAreReadBackByANewStore() = runBlocking {
        val id = records().newId()
        records().upsert("vehicle", id, car("Синяя"))

        val reloaded = records()
        assertEquals(car("Синяя"), reloaded.get("vehicle", id)?.payload)
        // An upsert with no sync leaves the "vehicle/<id>" entry pending.
        assertTrue(reloaded.snapshot().entries.getValue("vehicle/$id").pending)
    }

    @Test
    fun remoteEditReplacesASyncedCopyEvenWithAnOlderClock() = runBlocking {
        val local = records()
        val server = Server()
        val id = local.newId()
        local.upsert("vehicle", id, car("v1"))
        AccountSyncEngine(local).sync(server)
        // Another device edited the record; its clock is behind ours, but our copy is the synced one.
        server.edit(SyncRecord("vehicle", id, "2001-01-01T00:00:00Z", payload = car("v2")))

        // The second sync pulls only the feed entries after the cursor the first sync kept.
        AccountSyncEngine(local).sync(server)

        assertEquals(car("v2"), local.get("vehicle", id)?.payload)
    }

    @Test
    fun unsyncedLocalEditWinsOverAnOlderRemoteEditAndIsPushed() = runBlocking {
        val local = records()
        val server = Server()
        val id = local.newId()
        local.upsert("vehicle", id, car("v1"))
        AccountSyncEngine(local).sync(server)
        // Editing after the sync makes the local copy pending again, which lets it win over the
        // older remote edit.
        local.upsert("vehicle", id, car("mine"))
        server.edit(SyncRecord("vehicle", id, "2001-01-01T00:00:00Z", payload = car("theirs")))

        AccountSyncEngine(local).sync(server)

        assertEquals(car("mine"), local.get("vehicle", id)?.payload)
        // The server's latest entry for the key now carries the local payload, so the engine
        // pushed it through put.
        assertEquals(car("mine"), server.current("vehicle/$id").payload)
    }

    @Test
    fun localTombstoneOutlivesAnOlderRemoteEdit() = runBlocking {
        val local = records()
        val server = Server()
        val id = local.newId()
        local.upsert("vehicle", id, car("v1"))
        AccountSyncEngine(local).sync(server)
        local.delete("vehicle", id)
        server.edit(SyncRecord("vehicle", id, "2001-01-01T00:00:00Z", payload = car("theirs")))

        AccountSyncEngine(local).sync(server)

        assertNull(local.get("vehicle", id))
        // The local delete reaches the server as a tombstone.
        assertTrue(server.current("vehicle/$id").deleted)
    }

    @Test
    fun remoteTombstoneRemovesASyncedRecord() = runBlocking {
        val local = records()
        val server = Server()
        val id = local.newId()
        local.upsert("vehicle", id, car("v1"))
        AccountSyncEngine(local).sync(server)
        server.edit(SyncRecord("vehicle", id, "2001-01-01T00:00:00Z", deletedAt = "2001-01-01T00:00:00Z"))

        AccountSyncEngine(local).sync(server)

        assertNull(local.get("vehicle", id))
        // A fresh store also lacks the record, so the removal was written to disk.
        assertNull(records().get("vehicle", id))
    }

    /** An in-memory sync server: every write gets the next sequence number. */
    private class Server : SyncTransport {
        private val feed = mutableListOf<SyncRecord>()

        /**
         * Each write gets seq = feed size + 1 as a string; the third write gets "3".
         */
        fun edit(record: SyncRecord): SyncRecord =
            record.copy(seq = (feed.size + 1).toString()).also { feed += it }

        /**
         * The feed is append-only, so the last matching entry is the newest write for that key.
         */
        fun current(key: String): SyncRecord = feed.last { "${it.kind}/${it.id}" == key }

        override suspend fun page(since: String): SyncPage {
            // since must parse as a Long. With seqs 1 to 3 and since "1", the page returns seqs 2
            // and 3 and the cursor "3". An empty page keeps since as the cursor, and hasMore is
            // always false.
            val items = feed.filter { it.seq!!.toLong() > since.toLong() }
            return SyncPage(items, items.lastOrNull()?.seq ?: since, hasMore = false)
        }

        /**
         * Every put is applied and appended with a new seq, so the engine sees its own write come
         * back.
         */
        override suspend fun put(record: SyncRecord): PutResult = PutResult(applied = true, record = edit(record))

        /**
         * Blob transfer is not exercised here: upload discards its data and download always
         * returns null.
         */
        override suspend fun upload(sha: String, data: ByteArray) = Unit

        override suspend fun download(sha: String): ByteArray? = null
    }
}
