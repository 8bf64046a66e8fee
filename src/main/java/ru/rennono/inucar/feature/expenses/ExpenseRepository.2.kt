/*
 * Stores expenses as sync records in a local book, decoding them with ExpenseCodec on every read
 * or emission and changing them through LocalRecords update calls. Receipt photos take two paths:
 * attachReceipt puts bytes into the blob store and links them from the expense payload, while
 * uploadReceipt prepares a file in a background scope and tracks it in a state map keyed by
 * lowercased expense id. That map is shared by every repository built on the same LocalRecords, so
 * remove and uploadReceipt coordinate through synchronized blocks on it and identity checks on the
 * entry each call inserted. Callers pass isCurrent so that writes stop once their context is
 * stale.
 */
package ru.rennono.inucar.feature.expenses

import java.io.File
import java.time.Instant
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.local.RecordEdit
import ru.rennono.inucar.data.sync.RecordKinds
import ru.rennono.inucar.data.sync.SyncRecord

class ExpenseRepository(
    private val local: LocalRecords,
    private val clock: () -> Instant = { Instant.now() },
) {
    /** Состояние заливки чеков, общее для всех репозиториев одной книги. */
    internal val receipts = synchronized(receiptsByBook) {
        // The lock on the companion map makes getOrPut atomic, so two repositories created at once
        // for the same LocalRecords still share one flow.
        receiptsByBook.getOrPut(local) { MutableStateFlow<Map<String, ReceiptUpload>>(emptyMap()) }
    }

    fun observe(): Flow<List<Expense>> {
        return local.observeSection(section).map { records -> decode(records) }
    }

    suspend fun read(): List<Expense> = decode(local.section(section))

    fun newId(): String = local.newId()

    internal fun decode(records: List<SyncRecord>): List<Expense> {
        // The instant is taken once, so every record decoded in one pass sees the same time.
        val now = clock()
        // Records of other kinds in the section, such as its header, are dropped here.
        return records.filter { it.kind == kind }.map { ExpenseCodec.read(it, now) }
    }

    suspend fun add(expense: Expense) { saveExpense(expense) { true } }

    /** Создаёт заголовок секции (если его ещё нет) и запись расхода одним обновлением. */
    suspend fun saveExpense(expense: Expense, isCurrent: () -> Boolean): Boolean {
        read()
        // Both edits go through one updateTogether call. When a record already exists, its lambda
        // returns the stored payload and blobs unchanged, so saving an id that is already present
        // does not overwrite its item. The result is true when updateTogether returns a non-empty
        // list.
        return local.updateTogether(listOf(
            RecordEdit("expenses", RecordKinds.headerId("expenses")) { record ->
                if (record != null) requireNotNull(record.payload) to record.blobs
                else buildJsonObject {
                    put("meta", buildJsonObject { put("formatVersion", 1) })
                    put("files", JsonObject(emptyMap()))
                } to emptyList()
            },
            RecordEdit(kind, expense.id) { record ->
                if (record != null) requireNotNull(record.payload) to record.blobs
                else buildJsonObject {
                    put("key", section)
                    put("item", ExpenseCodec.write(expense))
                    put("files", JsonObject(emptyMap()))
                } to emptyList()
            },
        ), isCurrent = isCurrent).isNotEmpty()
    }

    /** Сохраняет расход и прикладывает чек; отмена вызывающего не прерывает операцию. */
    suspend fun addWithReceipt(
        expense: Expense,
        readReceipt: (suspend () -> ByteArray?)?,
    ): Boolean = withContext(NonCancellable) {
        // The add runs under NonCancellable, so the expense is saved even if the caller is
        // cancelled. Its Boolean result is ignored here.
        add(expense)
        if (readReceipt == null) true
        else try {
            val receipt = readReceipt()
            receipt != null && attachReceipt(expense.id, receipt)
        } catch (cause: CancellationException) { throw cause }
        catch (failure: Exception) { false }
    }

    suspend fun edit(id: String, change: (Expense) -> Expense) {
        val at = clock()
        // checkNotNull throws IllegalStateException for a missing record; bindUnassigned relies on
        // this to detect deleted entries.
        local.update(kind, id) { record ->
            ExpenseCodec.edit(checkNotNull(record), at, change)
        }
    }

    suspend fun remove(id: String) {
        local.delete(kind, id)
        // The lookup and removal happen under the same lock that uploadReceipt uses, with the key
        // lowercased the same way.
        val removed = synchronized(receipts) {
            val key = id.lowercase()
            receipts.value[key]?.also { receipts.value -= key }
        }
        // A file is deleted only when it is not mid-upload. An in-flight upload finds its
        // candidate gone and deletes its own prepared copy.
        if (removed != null && !removed.uploading) {
            withContext(Dispatchers.IO) { File(removed.path).delete() }
        }
    }

    /** Привязывает к авто расходы без vehicleId. Запись, которой уже нет, пропускается. */
    suspend fun bindUnassigned(vehicleId: String, entries: List<Expense>) {
        for (entry in entries.filter { it.vehicleId == null }) {
            // vehicleId is checked again inside the edit, because the record may have been
            // assigned after the list was taken.
            try { edit(entry.id) { if (it.vehicleId == null) it.copy(vehicleId = vehicleId.lowercase()) else it } }
            catch (failure: IllegalStateException) {
                // The exception is swallowed only when the record no longer exists; any other
                // failure is rethrown.
                if (local.get(kind, entry.id) != null) throw failure
            }
        }
    }

    /** Поднимает пробег авто до введённого показания, но никогда не уменьшает его. */
    suspend fun raiseMileage(vehicleId: String, entered: Int) {
        val mileage = validOdometer(entered) ?: return

        local.update("vehicle", vehicleId) { record ->
            val base = checkNotNull(record)
            val value = checkNotNull(base.payload)
            // A missing or non-integer mileage counts as 0. Example: with a stored 12000, entering
            // 11500 leaves the payload as it is, while entering 12500 stores 12500.
            val known = value.number("mileageKm")?.intOrNull ?: 0
            val payload = if (mileage > known) {
                JsonObject(value + ("mileageKm" to JsonPrimitive(mileage)))
            } else value
            payload to base.blobs
        }
    }

    fun observeReceipt(sha: String): Flow<ByteArray?> = local.blobs.observe(sha)

    fun observeReceiptUpload(id: String): Flow<ReceiptUpload?> {
        // distinctUntilChanged suppresses emissions caused by changes to other expenses' entries.
        return receipts.map { it[id.lowercase()] }.distinctUntilChanged()
    }

    /** Запускает фоновую подготовку чека; повторный вызов во время заливки ничего не делает. */
    fun uploadReceipt(id: String, path: String, isCurrent: () -> Boolean) {
        val key = id.lowercase()
        val candidate = ReceiptUpload(path, uploading = true)
        // The check and the insert share one lock, so two concurrent calls cannot both start an
        // upload. The displaced entry is kept so it can later be restored or its file deleted.
        val previous = synchronized(receipts) {
            val current = receipts.value[key]
            if (current?.uploading == true) return
            receipts.value = receipts.value + (key to candidate)
            current
        }
        receiptScope.launch {
            // A failed preparation becomes null, and cancellation is rethrown.
            val result = runCatching { prepareReceiptUpload(path) }.getOrElse { failure ->
                if (failure is CancellationException) throw failure
                null
            }
            // Identity, not equality, is compared: a remove or a later call replaces or drops this
            // exact candidate object.
            val current = synchronized(receipts) { receipts.value[key] } === candidate
            // When the upload is stale, its prepared file is discarded and the previous entry is
            // restored, but only if the candidate is still in place.
            if (!current || !isCurrent()) {
                result?.let { File(it).delete() }
                synchronized(receipts) {
                    if (receipts.value[key] === candidate) {
                        receipts.value = if (previous != null) receipts.value + (key to previous) else receipts.value - key
                    }
                }
                return@launch
            }
            // On a failed preparation, the entry is dropped and any settled previous file is
            // deleted.
            if (result == null) {
                synchronized(receipts) {
                    if (receipts.value[key] === candidate) {
                        receipts.value = receipts.value - key
                    }
                }
                previous?.let { if (!it.uploading) File(it.path).delete() }
                return@launch
            }
            synchronized(receipts) {
                // If the entry was replaced while the lock was not held, the new file is discarded
                // rather than recorded.
                if (receipts.value[key] !== candidate) File(result).delete()
                else receipts.value = receipts.value + (key to ReceiptUpload(result, false))
            }
            // The previous file is removed only after the new path is stored in its place.
            if (receipts.value[key]?.path == result) previous?.let { if (!it.uploading) File(it.path).delete() }
            // The prepared copy is attached to the expense; a failed attach leaves the entry for a retry.
            if (receipts.value[key]?.path == result) runCatching { attachReceipt(id, File(result).readBytes(), isCurrent) }
        }
    }

    /**
     * Прикладывает чек к расходу, если у него ещё нет фото. Пустые байты
     * отвергаются; [isCurrent] проверяется до и после чтения записи.
     */
    suspend fun attachReceipt(
        id: String,
        bytes: ByteArray,
        isCurrent: () -> Boolean = { true },
    ): Boolean {
        // Empty bytes throw IllegalArgumentException before anything is read.
        require(bytes.isNotEmpty())
        if (!isCurrent()) return false
        val target = receiptTarget(local.get(kind, id), id)
        // An expense that already has a photo counts as a success and nothing is written.
        if (target.bookItem("expenses").string("photoFileName") != null) return true
        if (!isCurrent()) return false
        // The blob is stored before the update. The photo check is repeated inside the lambda
        // because the record may change between get and update.
        val sha256 = local.blobs.put(bytes)
        return local.updateTogether(listOf(RecordEdit(kind, id) { target ->
            val intended = receiptTarget(target, id)
            if (intended.bookItem("expenses").string("photoFileName") != null) requireNotNull(intended.payload) to intended.blobs
            else receiptEdit(intended, "expense-receipt-${intended.id}.jpg", sha256)
        }), isCurrent = isCurrent).isNotEmpty()
    }

    /** Отвязывает только чек, который UI действительно показывал. */
    suspend fun removeReceipt(id: String, expectedName: String?, expectedSha: String?) {
        // The receipt is unlinked only when both the stored file name and the attachment's hash
        // match what was passed in. Otherwise the payload and blobs are returned unchanged.
        local.update(kind, id) { target ->
            if (checkNotNull(target).bookItem("expenses").string("photoFileName") != expectedName ||
                target.attachments[expectedName.orEmpty()] != expectedSha) requireNotNull(target.payload) to target.blobs
            else receiptEdit(target, null, null)
        }
    }

    companion object {
        const val section = "expenses"
        val kind = RecordKinds.item(section, "expenses")
        /**
         * The SupervisorJob keeps one failed upload from cancelling the others. The scope is
         * separate from any caller, so uploads continue after the caller's scope ends.
         */
        private val receiptScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        /** Слабые ключи по [LocalRecords]: состояние уходит вместе с книгой. */
        private val receiptsByBook =
            WeakHashMap<LocalRecords, MutableStateFlow<Map<String, ReceiptUpload>>>()
    }
}
