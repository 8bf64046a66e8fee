/*
 * Offers saving the studio book as a JSON backup and, when replaceBook is given, restoring one.
 * Export stages the book into a temp file in the cache directory on the IO dispatcher, keeps it in
 * pendingExport, then opens the system create-document picker; the picker result copies that file
 * to the chosen URI and deletes it. Restore picks a document, asks for confirmation, decodes it on
 * IO and passes the bundle to replaceBook. A shared busy flag blocks starting an export while one
 * runs, and message holds the string resource of the last outcome.
 */
package ru.rennono.inucar.feature.studiowork.settings

import android.net.Uri

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.rennono.inucar.R
import ru.rennono.inucar.feature.studiowork.StudioBookStore
import ru.rennono.inucar.feature.studiowork.requireStudioScope
import ru.rennono.inucar.ui.LocalFrameScope
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarState

@Composable
fun StudioBackupScreen(
    store: StudioBookStore,
    @StringRes saveTitle: Int = R.string.swb_backup_save,
    replaceBook: (suspend (StudioRestoreBundle) -> Boolean)? = null,
    isCurrent: () -> Boolean = { true },
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val frameScope = LocalFrameScope.current
    // Combines both liveness checks: a missing frame scope counts as current, so with frameScope
    // null and isCurrent returning true, active() is true; either check returning false stops the
    // work below.
    val active = remember(frameScope, isCurrent) { { frameScope?.isCurrent() != false && isCurrent() } }
    // Lets restore read the newest replaceBook passed in, even though the launchers and lambdas
    // were created in an earlier composition.
    val currentReplaceBook by rememberUpdatedState(replaceBook)
    var busy by remember { mutableStateOf(false) }
    // Keyed on store, so switching stores drops the old outcome message and any staged export.
    var message by remember(store) { mutableStateOf<Int?>(null) }
    var pendingRestore by remember { mutableStateOf<Uri?>(null) }
    var pendingExport by remember(store) {
        mutableStateOf<StudioPendingExport?>(null)
    }
    // Deletes a staged file that was never copied when the store changes or the screen leaves
    // composition.
    DisposableEffect(store) {
        onDispose { pendingExport?.file?.delete() }
    }

    val openDocument = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        pendingRestore = uri
    }
    val createDocument = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        val staged = pendingExport
        // Copies only when the user chose a destination and a staged file exists; a cancelled
        // picker takes the else branch, which deletes the temp file.
        if (uri != null && staged != null) scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    requireStudioScope(staged.isCurrent)
                    // Mode "wt" truncates an existing document before writing, and a null stream
                    // is treated as a failed save.
                    val output = context.contentResolver.openOutputStream(uri, "wt") ?: throw IOException()
                    output.use { output ->
                        staged.file.inputStream().use { input ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            var read = input.read(buffer)
                            while (read != -1) {
                                // Checks cancellation and scope for every chunk, so a stale export
                                // stops partway instead of finishing the copy.
                                ensureActive()
                                requireStudioScope(staged.isCurrent)
                                output.write(buffer, 0, read)
                                read = input.read(buffer)
                            }
                        }
                    }
                }
            } catch (failure: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled rather than showing
                // the error message.
                throw failure
            } catch (_: Exception) {
                message = R.string.swb_backup_error
            } finally {
                // Runs on success, failure and cancellation alike, so the temp file is always
                // removed and the screen is unblocked.
                staged.file.delete()
                pendingExport = null
                busy = false
            }
        } else {
            staged?.file?.delete()
            pendingExport = null
            busy = false
        }
    }
    fun restore(uri: Uri) {
        busy = true
        message = null
        // Captured once, so this run uses one callback even if replaceBook changes while decoding.
        val install = currentReplaceBook
        scope.launch {
            try {
                // The revision is read from the store before the file is decoded and is stamped
                // onto the bundle through copy.
                val revision = store.restoreRevision(active)
                val bundle = withContext(Dispatchers.IO) {
                    val input = context.contentResolver.openInputStream(uri) ?: throw IOException()
                    input.bufferedReader().use { StudioBackupCodec.decode(it.readText()) }
                }
                // Installs only if still active; a null callback or one returning false yields the
                // restore error message, not success.
                val applied = active() && install?.invoke(bundle.copy(revision = revision)) == true
                message = if (applied) R.string.swb_backup_restored else R.string.swb_backup_restore_error
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
                message = R.string.swb_backup_restore_error
            } finally {
                busy = false
            }
        }
    }

    StudioSettingsRow(saveTitle, {
        if (!busy) {
            busy = true
            message = null
            scope.launch {
                // Holds the temp file until ownership passes to pendingExport; a non-null value in
                // finally means it must be deleted here.
                var staged: File? = null
                try {
                    withContext(Dispatchers.IO) {
                        staged = File.createTempFile("studio-copy-", ".json", context.cacheDir)
                        StudioBackupCodec.stage(store, checkNotNull(staged), active)
                    }
                    // Checked again after returning from IO, so a screen that stopped being
                    // current never opens the picker.
                    requireStudioScope(active)
                    pendingExport = StudioPendingExport(checkNotNull(staged), active)
                    createDocument.launch(context.getString(R.string.swb_backup_filename))
                    // The staged file now belongs to pendingExport and is removed after saving.
                    staged = null
                } catch (failure: CancellationException) {
                    throw failure
                } catch (_: Exception) {
                    message = R.string.swb_backup_error
                    pendingExport = null
                } finally {
                    staged?.delete()
                    // While the picker is open pendingExport is set and busy stays true; the
                    // createDocument callback clears it.
                    if (pendingExport == null) busy = false
                }
            }
        }
    })
    if (replaceBook != null) {
        HorizontalDivider(color = InUCarPalette.separator)
        StudioSettingsRow(R.string.swb_backup_restore, {
            // The busy check keeps the picker from opening while an export or restore is running.
            if (!busy) openDocument.launch(arrayOf("application/json"))
        })
    }

    message?.let {
        // Only the restored message is shown as plain text in a polite live region; every other
        // message uses the error state.
        if (it == R.string.swb_backup_restored) {
            Text(
                text = stringResource(it),
                color = InUCarPalette.success,
                style = InUCarType.support,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        } else {
            InUCarState(InUCarStateKind.Error, stringResource(it))
        }
    }
    val uri = pendingRestore
    // Confirming clears pendingRestore first so the dialog closes, then starts restore; dismissing
    // just clears it.
    if (uri != null && replaceBook != null) {
        AlertDialog(
            onDismissRequest = { pendingRestore = null },
            confirmButton = {
                InUCarButton(
                    text = stringResource(R.string.swb_backup_replace),
                    style = InUCarButtonStyle.Text,
                    onClick = {
                        pendingRestore = null
                        restore(uri)
                    },
                )
            },
            dismissButton = {
                InUCarButton(
                    text = stringResource(R.string.swb_cancel),
                    style = InUCarButtonStyle.Text,
                    onClick = { pendingRestore = null },
                )
            },
            title = { Text(stringResource(R.string.swb_backup_restore)) },
        )
    }
}
