package ru.rennono.inucar.ui.wiring

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import ru.rennono.inucar.data.StudioAccount
import ru.rennono.inucar.feature.studiowork.StudioBook
import ru.rennono.inucar.feature.studiowork.StudioBookFile
import ru.rennono.inucar.feature.studiowork.StudioBookRevision
import ru.rennono.inucar.feature.studiowork.StudioBookStore
import ru.rennono.inucar.feature.studiowork.settings.StudioHttp
import ru.rennono.inucar.feature.studiowork.settings.StudioRestoreBundle
import ru.rennono.inucar.feature.studiowork.settings.StudioStorage
import ru.rennono.inucar.feature.studiowork.settings.StudioStorageApi
import ru.rennono.inucar.feature.studiowork.settings.StudioStorageChanged
import ru.rennono.inucar.ui.Screen

object StudioBookWiring : StudioBookWire {

    /** Open the store for the current records, only when they belong to the session's account. */
    fun store(scope: WiringScope): StudioBookStore? {
        val records = scope.records?.takeIf { scope.isCurrent() } ?: return null
        // The second check rejects a null account id even when the handle's id is also null, where
        // the first would pass.
        if (scope.handle?.accountId != records.accountId ||
            records.accountId == null
        ) {
            return null
        }
        val application = scope.model.getApplication<Application>()
        return StudioBookStore.forRecords(
            application.filesDir,
            records,
            application.cacheDir,
            scope.generation,
            scope::isCurrent,
        )
    }

    /**
     * Observes the Studio book of the current scope, keyed by its generation.
     * Null when no store is available or the scope is no longer current.
     */
    @Composable
    override fun book(scope: WiringScope): StudioBook? {
        val generation = scope.generation
        val records = scope.records
        val handle = scope.handle
        // Reopened whenever the generation, records or handle change, so a store for stale records
        // is not reused.
        val store = remember(generation, records, handle) { store(scope) }
            ?: return null
        // Keying by generation drops the old flow and its collected value, so a book from a
        // previous generation is never shown under a new one.
        return key(generation) {
            val flow = remember(store) {
                store
                    .observe(scope::isCurrent)
                    .map<StudioBookFile, StudioBook?> { it.book }
                    // A store failure yields no book instead of crashing.
                    .catch { emit(null) }
            }
            // Starts empty until the store emits.
            val book = flow
                .collectAsStateWithLifecycle(initialValue = null)
                .value
            // Hide the book once the scope is no longer current.
            if (scope.isCurrent()) book else null
        }
    }

    /** Reads a blob referenced by the current book, or null. */
    override suspend fun readBlob(
        scope: WiringScope,
        sha: String,
    ): ByteArray? {
        val store = store(scope) ?: return null
        val records = scope.records ?: return null
        val book = store.read(scope::isCurrent)
        // Only blobs referenced by the current book's files can be read.
        if (!scope.isCurrent() || sha !in book.files.values) return null
        // The scope is checked again because the read suspends and the session may change
        // meanwhile.
        return records.blobs.read(sha)?.takeIf { scope.isCurrent() }
    }

    /** Prepares a storage copy from the server. */
    override suspend fun prepareServerCopy(scope: WiringScope): Boolean =
        inBook(scope) {
            it.prepareStorageCopy(forServer = true, scope::isCurrent) != null
        }

    /** Prepares a device copy after syncing with the server. */
    override suspend fun prepareLocalCopy(scope: WiringScope): Boolean =
        inBook(scope) { prepareDevice(scope, it) != null }

    /** Reads the book, syncs with the server, then prepares a device copy. */
    private suspend fun prepareDevice(
        scope: WiringScope,
        store: StudioBookStore,
    ): StudioBookRevision? {
        store.read(scope::isCurrent)
        if (!AccountWiring.syncStudioNow(scope)) return null
        return store.prepareStorageCopy(forServer = false, scope::isCurrent)
    }

    /** Replaces the book from a restore bundle. */
    override suspend fun replaceBook(
        scope: WiringScope,
        bundle: StudioRestoreBundle,
    ): Boolean = inBook(scope) { store ->
        store.replaceBook(bundle, scope::isCurrent)
    }

    /** Saves a car look; true once it is stored. */
    override suspend fun saveLookOnce(
        scope: WiringScope,
        carId: String,
        jobId: String,
        bytes: ByteArray,
    ): Boolean = inBook(scope) { store ->
        store.saveCarLook(carId, jobId, bytes, scope::isCurrent)
        // saveCarLook reports failure only by throwing, so reaching here means the look is stored.
        true
    }

    /** Syncs Studio after a booking, only for a current server-stored Max account. */
    suspend fun refreshAfterBooking(scope: WiringScope): Boolean {
        val studio = (scope.screenState.value as? Screen.Account)?.studio
            ?: return false
        // Only a current account with server storage on the max tier is synced.
        if (!scope.isCurrent() ||
            studio.storage != "server" ||
            studio.tier != "max"
        ) {
            return false
        }
        // A sync that finishes after the scope changed still yields false.
        return AccountWiring.syncStudioNow(scope) && scope.isCurrent()
    }

    /**
     * Switches the Studio storage, preparing the matching book copy first,
     * and publishes the resulting account.
     */
    suspend fun changeStorage(
        scope: WiringScope,
        current: StudioStorage?,
        target: StudioStorage,
        consent: Boolean,
    ): StudioAccount {
        // The handle is needed for refreshing the token after a 401.
        val session = scope.handle
            ?: throw IOException("Studio session unavailable")
        val store = store(scope)
            ?: throw IOException("Studio session unavailable")
        // Held across preparation, saving and publishing, so two storage switches on the same
        // store cannot interleave.
        val switchGuard = store.storageSwitch
        switchGuard.lock()
        try {
            // Requests refresh the token after a 401 and stop once the scope is stale.
            val http = StudioHttp(
                scope.accessToken,
                refreshAfter401 = { after ->
                    AccountWiring.refreshAfter401(session, after)
                },
                isCurrent = scope::isCurrent,
            )
            // Set by the prepare callbacks below and read by localStamp, so the stamp reflects
            // whichever copy api.save asked for.
            var prepared: StudioBookRevision? = null
            val api = StudioStorageApi(
                http = http,
                recheckWallet = true,
                // The prepared revision must still be current; without one,
                // only a first move to Device passes.
                isPrepared = {
                    val stable = prepared
                    when {
                        // Holds only while the revision prepared in this switch is still the
                        // store's current one.
                        stable != null ->
                            store.isCurrentRevision(stable, scope::isCurrent)
                        // With no prepared revision, only a first move (no current storage) to
                        // Device passes.
                        current == null -> target == StudioStorage.Device
                        else -> false
                    }
                },
            )
            val account = try {
                api.save(
                    current,
                    target,
                    consent,
                    // Copy prepared from the server.
                    prepareServerCopy = {
                        prepared = store.prepareStorageCopy(
                            forServer = true,
                            scope::isCurrent,
                        )
                        prepared != null
                    },
                    // Copy prepared on the device after a sync.
                    prepareLocalCopy = {
                        prepared = prepareDevice(scope, store)
                        prepared != null
                    },
                )
            } catch (failure: StudioStorageChanged) {
                // The server reported a different storage, so it is published before the failure
                // is rethrown to the caller.
                publishStorage(scope, failure.studio)
                throw failure
            }
            publishStorage(scope, account)
            return account
        } finally {
            switchGuard.unlock()
        }
    }

    /** Confirms the new storage, then publishes it to the screen and the records. */
    private suspend fun publishStorage(
        scope: WiringScope,
        account: StudioAccount,
    ) {
        // Checked before and after confirmation because it suspends, so a stale scope never
        // updates the account.
        if (!scope.isCurrent()) throw IOException("Studio session changed")
        AccountWiring.confirmedStudioStorage(scope, account)
        if (!scope.isCurrent()) throw IOException("Studio session changed")
        scope.updateAccount { it.copy(studio = account) }
        // Notifies record observers; the result of tryEmit is ignored.
        scope.records?.changes?.tryEmit(Unit)
    }

    /**
     * Runs an operation on the current store. I/O and argument failures, or a
     * scope that is no longer current, yield false.
     */
    private suspend fun inBook(
        scope: WiringScope,
        operation: suspend (StudioBookStore) -> Boolean,
    ): Boolean {
        val store = store(scope) ?: return false
        return try {
            // A successful operation still yields false if the scope changed while it ran.
            operation(store) && scope.isCurrent()
        } catch (failure: CancellationException) {
            // Rethrown so cancellation propagates instead of being reported as false.
            throw failure
        } catch (_: IOException) {
            false
        } catch (_: IllegalArgumentException) {
            false
        }
    }
}
