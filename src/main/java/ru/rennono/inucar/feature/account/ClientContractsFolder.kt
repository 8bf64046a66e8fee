/*
 * Shows a collapsible card listing an account's signed client contracts and opens a secure dialog
 * for a chosen contract, where its PDF can be previewed, shared or deleted. ClientContractsFolder
 * builds a ClientContractStore for the given LocalRecords, collects its observed contract book and
 * tracks expansion and the selected contract id. Choosing a row opens ClientContractDetail, which
 * shows ClientContractContent either directly or inside PapersLock. Retry counters act as remember
 * and produceState keys, so raising one restarts the matching flow. Share and delete run in the
 * composition's coroutine scope and use common busy and failure states that disable the buttons
 * while work runs.
 */
package ru.rennono.inucar.feature.account

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import java.io.File
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.rennono.inucar.R
import ru.rennono.inucar.data.blobs.sha256
import ru.rennono.inucar.data.local.ClientContractBook
import ru.rennono.inucar.data.local.ClientContractStore
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.local.SignedClientContract
import ru.rennono.inucar.feature.papers.documents.PapersLock
import ru.rennono.inucar.feature.papers.documents.PdfPreview
import ru.rennono.inucar.feature.papers.documents.PdfPreviewLabels
import ru.rennono.inucar.feature.papers.documents.ReadablePaperWindow
import ru.rennono.inucar.feature.papers.documents.rememberViewedPdfAccess
import ru.rennono.inucar.ui.ErrorText
import ru.rennono.inucar.ui.Loading
import ru.rennono.inucar.ui.UiError
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Lists the account's contracts and owns the selection state that opens the detail dialog.
 */
@Composable
internal fun ClientContractsFolder(
    records: LocalRecords,
    unlocked: Boolean,
    preferredVin: String?,
    isCurrent: () -> Boolean,
) {
    // Nothing is drawn while the folder is locked or when the records carry no account id.
    if (!unlocked) return
    val accountId = records.accountId ?: return
    // Keying on records drops all remembered state below, such as retry, selection and expansion,
    // when a different records instance arrives, so a selection cannot carry over to another
    // account.
    key(records) {
        val contractStore = remember(records) { ClientContractStore(records) }
        val retry = remember { mutableIntStateOf(0) }
        // The retry value is part of the remember key, so raising it builds a new observe flow and
        // collection restarts from scratch.
        val flow = remember(contractStore, preferredVin, retry.intValue) {
            contractStore.observe(preferredVin)
        }
        // Null here means loading. Collection runs only while the lifecycle is at least STARTED.
        val stateBookState = flow.collectAsStateWithLifecycle(initialValue = null)
        var ownExpanded by rememberSaveable { mutableStateOf<Boolean?>(null) }
        var selectedId by remember { mutableStateOf<String?>(null) }
        val book = stateBookState.value
        val ready = book as? ClientContractBook.Ready
        // Default expansion is as follows: Unavailable expands so its retry is visible, Ready with
        // contracts expands, and Ready with none or a book still loading stays collapsed.
        val expanded = ownExpanded ?: (book == ClientContractBook.Unavailable || ready?.contracts?.isNotEmpty() == true)
        val collapsedState = stringResource(
            if (expanded) R.string.profil_contract_expanded else R.string.profil_contract_collapsed,
        )
        InUCarCard(Modifier.fillMaxWidth()) {
            InUCarButton(
                text = stringResource(R.string.profil_contract_folder),
                onClick = { ownExpanded = !expanded },
                style = InUCarButtonStyle.Text,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .semantics(mergeDescendants = false) { stateDescription = collapsedState },
            )
            // A collapsed card shows only the header button.
            if (!expanded) return@InUCarCard
            when {
                book == null -> Loading(R.string.profil_client_loading)
                book == ClientContractBook.Unavailable ->
                    InUCarState(
                        InUCarStateKind.Error,
                        stringResource(R.string.profil_contract_unavailable),
                        action =
                            InUCarStateAction(
                                stringResource(R.string.retry),
                            ) {
                                retry.intValue += 1
                            },
                    )
                ready != null ->
                    for (contract in ready.contracts) {
                        HorizontalDivider(color = InUCarPalette.separator)
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = InUCarLayout.minimumTarget)
                                .clip(RoundedCornerShape(InUCarRadius.small))
                                .clickable(role = Role.Button) { selectedId = contract.id }
                                .padding(vertical = InUCarSpacing.s),
                            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
                        ) {
                            Text(contract.title(), style = InUCarType.heading)
                            // signedAt must be text that Instant.parse accepts, an ISO-8601
                            // instant such as one ending in Z, or composition throws. The printed
                            // day is the calendar day in the moscow zone, which can differ from
                            // the UTC day of the same instant.
                            val signedDate =
                                DateTimeFormatter.ofPattern("dd.MM.yyyy", AppLanguage.current().formatLocale)
                                    .withZone(moscow)
                                    .format(Instant.parse(contract.signedAt))
                            val dateTotal =
                                if (contract.totalRubles == 0) {
                                    stringResource(R.string.profil_contract_day, signedDate)
                                } else {
                                    stringResource(
                                        R.string.profil_contract_day_total,
                                        signedDate,
                                        AppLanguage.current().integer(contract.totalRubles),
                                    )
                                }
                            Text(dateTotal, color = InUCarPalette.secondaryText, style = InUCarType.support)
                            // Null and blank parts are dropped. For example, a blank car title
                            // with plate "A1" gives "A1", and if both are missing the string is
                            // empty and no line is drawn.
                            val service = listOfNotNull(contract.carTitle, contract.plate).filter(String::isNotBlank).joinToString(
                                " · ",
                            )
                            if (service.isNotEmpty()) {
                                Text(service, color = InUCarPalette.secondaryText, style = InUCarType.label)
                            }
                        }
                    }
            }
        }
        // The id is looked up in the latest Ready list. If the contract leaves the list or the
        // book stops being Ready, the dialog disappears even though selectedId keeps its value.
        val selected = ready?.contracts?.firstOrNull { it.id == selectedId }
        if (selected != null) {
            // Keying on the id gives each contract fresh detail state, such as retry, busy and
            // warning.
            key(selected.id) {
                // alreadyUnlocked is true because this folder renders only when unlocked.
                ClientContractDetail(accountId, contractStore, selected, isCurrent, alreadyUnlocked = true) {
                    selectedId = null
                }
            }
        }
    }
}

@Composable
fun ClientContractDetail(
    accountId: String,
    store: ClientContractStore,
    contract: SignedClientContract,
    isCurrent: () -> Boolean,
    alreadyUnlocked: Boolean = false,
    close: () -> Unit,
) {
    // isCurrent is read only during composition. When it is false the dialog is not shown, and a
    // later change takes effect only on recomposition.
    if (!isCurrent()) return
    // SecureOn sets FLAG_SECURE on the dialog window, which blocks screenshots and hides the
    // content in recents. Turning off the platform default width lets the surface span up to
    // contentMaxWidth.
    Dialog(
        onDismissRequest = close,
        properties =
            DialogProperties(
                securePolicy = SecureFlagPolicy.SecureOn,
                usePlatformDefaultWidth = false,
            ),
    ) {
        Surface(shape = RoundedCornerShape(InUCarRadius.large), color = InUCarPalette.elevated) {
            Column(
                Modifier
                    .widthIn(max = InUCarLayout.contentMaxWidth)
                    .fillMaxSize()
                    .padding(InUCarSpacing.l),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
            ) {
                InUCarButton(
                    stringResource(R.string.profil_contract_done),
                    close,
                    style = InUCarButtonStyle.Text,
                )
                // Without a prior unlock the same content is placed in PapersLock's content slot,
                // and both of that slot's parameters are ignored.
                if (alreadyUnlocked) {
                    ClientContractContent(accountId, store, contract, isCurrent, close)
                } else {
                    PapersLock(stringResource(R.string.papers_title), onPause = {}, { Text(stringResource(R.string.papers_title), style = InUCarType.title) }) { _, _ ->
                        ClientContractContent(accountId, store, contract, isCurrent, close)
                    }
                }
            }
        }
    }
}

/**
 * The ColumnScope receiver is required for the weight modifier on the preview box.
 */
@Composable
private fun ColumnScope.ClientContractContent(
    accountId: String,
    store: ClientContractStore,
    contract: SignedClientContract,
    isCurrent: () -> Boolean,
    close: () -> Unit,
) {
    ReadablePaperWindow()
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val retry = remember { mutableIntStateOf(0) }
    // The producer restarts whenever store, contract or retry changes. Its states are null for
    // loading, success(null) for no stored file, success(bytes) for a file, and failure for an
    // error.
    val stateOf = produceState<Result<ByteArray?>?>(null, store, contract, retry.intValue) {
        // The state object outlives restarts, so it is reset here, or a retry would keep showing
        // the previous attempt's result.
        value = null
        try {
            store.observePdf(contract).collect { value = Result.success(it) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // After a failure, collection has ended, and only the retry actions start it again.
            value = Result.failure(error)
        }
    }
    // warning shows the delete confirmation. busy disables share and delete while a launched job
    // runs. failure holds a string resource id for ErrorText.
    val warning = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val failure = remember { mutableStateOf<Int?>(null) }
    Text(contract.title(), style = InUCarType.title, modifier = Modifier.semantics { heading() })
    // getOrNull turns both failure and success(null) into null, which is why the checks below test
    // for failure before testing bytes == null.
    val bytes = stateOf.value?.getOrNull()
    if (bytes != null) {
        Text(
            stringResource(R.string.profil_sign_original_language),
            color = InUCarPalette.secondaryText,
            style = InUCarType.support,
        )
    }
    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // The order matters: loading, then error, then missing file, then preview. Each branch
        // relies on the ones before it having ruled out their cases.
        when {
            stateOf.value == null ->
                InUCarState(
                    InUCarStateKind.Loading,
                    stringResource(R.string.profil_client_loading),
                )
            stateOf.value?.isFailure == true ->
                InUCarState(
                    InUCarStateKind.Error,
                    stringResource(R.string.papers_file_unavailable),
                    action = InUCarStateAction(stringResource(R.string.retry)) { retry.intValue += 1 },
                )
            bytes == null ->
                InUCarState(
                    InUCarStateKind.Offline,
                    stringResource(R.string.profil_contract_missing),
                    action = InUCarStateAction(stringResource(R.string.retry)) { retry.intValue += 1 },
                )
            // Each retry starts a fresh preview.
            else -> key(retry.intValue) {
                PdfPreview(
                    bytes = bytes,
                    locked = true,
                    unavailable = R.string.papers_file_unavailable,
                    retry = { retry.intValue += 1 },
                    labels = PdfPreviewLabels(page = R.string.profil_sign_page),
                    actions = {
                        val access = rememberViewedPdfAccess(bytes) { isCurrent() && stateOf.value?.getOrNull() === bytes }
                        InUCarButton(
                            stringResource(R.string.profil_contract_share),
                            {
                                // Sharing starts only when the viewed-PDF access allows it. Its
                                // condition holds only while the screen is current and the
                                // producer still holds this exact array, compared with ===, so a
                                // tap against bytes from an earlier emission does nothing.
                                if (access.isAllowed()) {
                                    haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                                    // busy is set before launching so the disabled button blocks a
                                    // second share, and any earlier error is cleared.
                                    busy.value = true
                                    failure.value = null
                                    scope.launch {
                                        // shareClientContract receives the same failure and busy
                                        // states that the buttons and the error line read.
                                        shareClientContract(context, accountId, contract, bytes, access, failure, busy)
                                    }
                                }
                            },
                            style = InUCarButtonStyle.Secondary,
                            enabled = !busy.value,
                        )
                    },
                )
            }
        }
    }
    // Delete is disabled while a share or delete is in progress.
    TextButton(
        onClick = { warning.value = true },
        enabled = !busy.value,
        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
    ) {
        val delete = stringResource(R.string.profil_contract_delete)
        Text(delete, modifier = Modifier.semantics { contentDescription = delete })
    }
    // A stored resource id is shown as an error under the delete button until the next share or
    // delete clears it.
    failure.value?.let { ErrorText(UiError(it)) }
    if (warning.value) {
        val shape = RoundedCornerShape(InUCarRadius.large)
        AlertDialog(
            onDismissRequest = { warning.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        warning.value = false
                        if (isCurrent()) {
                            // This runs only if the screen was still current at the moment of
                            // confirming.
                            busy.value = true
                            failure.value = null
                            // removeClientContract receives close together with the common failure
                            // and busy states.
                            scope.launch { removeClientContract(store, contract, close, failure, busy) }
                        }
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) { Text(stringResource(R.string.profil_contract_delete)) }
            },
            dismissButton = {
                InUCarButton(stringResource(R.string.cancel), { warning.value = false }, style = InUCarButtonStyle.Text)
            },
            title = { Text(stringResource(R.string.profil_contract_delete), style = InUCarType.title) },
            text = { Text(stringResource(R.string.profil_contract_delete_confirm), style = InUCarType.body) },
            shape = shape,
            containerColor = InUCarPalette.elevated,
        )
    }
}

/**
 * Empty parts are skipped, so studioName "A" with number "17" gives "A · 17", and both empty gives
 * an empty title. Blank but non-empty parts are kept, unlike the isNotBlank filter used for the
 * car line.
 */
private fun SignedClientContract.title(): String = listOf(studioName, number).filter(String::isNotEmpty).joinToString(" · ")

/**
 * Each account gets its own subfolder under cache/client_contract_share, named by the sha256 of
 * the lowercased id. Ids that differ only in letter case therefore share one folder.
 */
internal fun contractExportDirectory(
    cache: File,
    accountId: String,
): File = cache.resolve("client_contract_share").resolve(sha256(accountId.lowercase().toByteArray()))

suspend fun purgeClientContractExports(
    cache: File,
    accountId: String,
) {
    // The directory is resolved and deleted on the IO dispatcher, so the suspending caller's
    // thread does not block on file work.
    withContext(Dispatchers.IO) {
        val directory = contractExportDirectory(cache, accountId)
        // A directory that does not exist counts as success. If deleteRecursively returns false,
        // check throws IllegalStateException, and files deleted before the failure stay gone.
        check(!directory.exists() || directory.deleteRecursively())
    }
}
