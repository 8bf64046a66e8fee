/*
 * Switches a studio account's storage to a target value by sending a PUT to studio/storage, then
 * confirms the result from the wallet. Before sending, save may read the wallet: it returns early
 * if the target is already applied and throws StudioStorageChanged if storage moved to some third
 * value. It also stages a copy of the data through the caller's callbacks. The beforeSend hook
 * repeats these checks just before the request goes out and marks the PUT as attempted. A later
 * failure can then be resolved by reading the wallet again.
 */
package ru.rennono.inucar.feature.studiowork.settings

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.rennono.inucar.data.StudioAccount
import ru.rennono.inucar.data.apiJson

internal class StudioStorageApi(
    private val http: StudioHttp,
    private val recheckWallet: Boolean = false,
    private val isPrepared: suspend () -> Boolean = { true },
) {
    @Suppress("TooGenericExceptionCaught")
    suspend fun save(
        current: StudioStorage?,
        target: StudioStorage,
        consent: Boolean,
        prepareServerCopy: suspend () -> Boolean = { false },
        prepareLocalCopy: suspend () -> Boolean,
    ): StudioAccount {
        // Throws IllegalArgumentException when the target equals current or canChooseStorage
        // returns false.
        require(current != target && canChooseStorage(target, consent))
        if (target == StudioStorage.Server) {
            if (recheckWallet) {
                val fresh = walletStudio()
                val applied = expect(fresh, current, target)
                if (applied.storage == target.wire) return applied
            }
            if (!prepareServerCopy()) throw IOException("Studio server copy could not be staged")
        } else {
            // For a non-server target the wallet is always read first, so an already-applied
            // switch returns without staging or a PUT.
            val fresh = walletStudio()
            val applied = expect(fresh, current, target)
            if (applied.storage == target.wire) return applied
            // A device copy is staged only when leaving Server.
            if (current == StudioStorage.Server && !prepareLocalCopy()) {
                throw IOException("Studio device copy could not be staged")
            }
        }
        // This is set only after every check in beforeSend passes, so it separates failures where
        // the request may have reached the server.
        var putAttempted = false
        return try {
            val result = http.json(
                path = "studio/storage",
                method = "PUT",
                body = buildJsonObject {
                    put("storage", target.wire)
                    // Consent is sent as true only when moving to Server.
                    put("consent", target == StudioStorage.Server && consent)
                },
                beforeSend = {
                    if (recheckWallet) {
                        val fresh = walletStudio()
                        val applied = expect(fresh, current, target)
                        if (applied.storage == target.wire) {
                            // Throwing here stops the send, and the catch below turns it into a
                            // normal return of the account.
                            throw StudioStorageAlreadyApplied(applied)
                        }
                    }
                    if (!isPrepared()) throw IOException("Studio book changed during storage preparation")
                    putAttempted = true
                },
            )
            decode(result, target)
        } catch (applied: StudioStorageAlreadyApplied) {
            applied.studio
        } catch (cause: StudioStorageChanged) {
            // Rethrown before the generic Exception catch so that a storage conflict is never
            // reconciled from the wallet.
            throw cause
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // Failures before the send propagate unchanged.
            if (!putAttempted) throw cause
            // The PUT may have reached the server; confirm the outcome from the wallet.
            try {
                val fresh = walletStudio()
                if (fresh.storage == target.wire) fresh else throw cause
            } catch (freshCancellation: CancellationException) {
                throw freshCancellation
            } catch (freshCause: Exception) {
                // If the confirming lookup fails, the original PUT error is what the caller sees.
                throw cause
            }
        }
    }

    private fun expect(
        account: StudioAccount,
        current: StudioStorage?,
        target: StudioStorage,
    ): StudioAccount {
        // For example, with current Device and target Server, a wallet reporting any other storage
        // raises StudioStorageChanged.
        return account.takeIf { it.storage == target.wire || it.storage == current?.wire }
            ?: throw StudioStorageChanged(account)
    }

    private suspend fun walletStudio(): StudioAccount {
        val result = http.json("wallet")
        // A true studioLookupFailed flag counts as an I/O failure even though the request
        // succeeded.
        if (result.boolean_("studioLookupFailed") == true) throw IOException()
        return decode(result)
    }

    private fun decode(
        result: kotlinx.serialization.json.JsonObject,
        target: StudioStorage,
    ): StudioAccount {
        val account = decode(result)
        // The PUT response must already report the target storage, or the call counts as failed.
        return account.takeIf { it.storage == target.wire } ?: throw IOException()
    }

    private fun decode(
        result: kotlinx.serialization.json.JsonObject,
    ): StudioAccount {
        return apiJson.decodeFromJsonElement(
            StudioAccount.serializer(),
            result.obj("studio") ?: throw IOException(),
        )
    }
}
