/*
 * Hands the contract bytes to the shared PDF sharing helper, using the contract number as title
 * and a cache subdirectory derived from the account. Failures set an error message only while
 * viewing access is still allowed, and the busy flag is always cleared.
 */
package ru.rennono.inucar.feature.account

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import ru.rennono.inucar.R
import ru.rennono.inucar.data.local.SignedClientContract
import ru.rennono.inucar.feature.papers.documents.ViewedPdfAccess
import ru.rennono.inucar.feature.papers.documents.shareViewedPdf

/** Share failures are reported only while viewing access is still allowed. */
internal suspend fun shareClientContract(
    context: Context,
    accountId: String,
    contract: SignedClientContract,
    document: ByteArray,
    access: ViewedPdfAccess,
    errorState: MutableState<Int?>,
    busyState: MutableState<Boolean>,
) {
    try {
        // Built from the cache directory and the account id. If it throws, the failure is handled
        // below like any sharing failure.
        val directory = contractExportDirectory(context.cacheDir, accountId)
        shareViewedPdf(
            context = context,
            authorityPath = "clientcontracts",
            cacheDir = directory,
            title = contract.number,
            bytes = document,
            access = access,
        )
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        // When access is no longer allowed, the failure stays silent and errorState keeps its
        // previous value.
        if (access.isAllowed()) errorState.value = R.string.profil_contract_share_error
    } finally {
        busyState.value = false
    }
}
