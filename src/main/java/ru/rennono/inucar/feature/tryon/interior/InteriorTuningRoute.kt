/*
 * Hosts the interior try-on screen in one of two modes: a fixture mode that keeps state in the
 * composition, or a session-backed mode. In session mode it gets one SessionManager from
 * AccountWiring and watches its state. From that state it derives the owning account, a
 * per-account receipts store and a render client whose tokens come from AccountWiring. The chosen
 * photo is held per visit in a ViewModel, keyed by a saveable visit id and the owner. A saveable
 * draft file name lets a photo be recovered after recreation once the same account is active
 * again.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.File
import java.util.UUID
import ru.rennono.inucar.R
import ru.rennono.inucar.data.InUCarApi
import ru.rennono.inucar.data.SessionExpired
import ru.rennono.inucar.data.SessionManager
import ru.rennono.inucar.data.SessionState
import ru.rennono.inucar.data.SessionStore
import ru.rennono.inucar.feature.tryon.loadForTryOn
import ru.rennono.inucar.feature.tryon.rememberTryOnOffline
import ru.rennono.inucar.ui.wiring.AccountWiring

// One contract, two owners: the same route shell runs against canned
// fixture state (`fixture` present — no session wiring, no disk store)
// and against the real signed-in session (`fixture` absent — adapter,
// receipts store and now-gate all come from the one AccountWiring session).
@Composable
fun InteriorTuningRoute(
    studioStamp: Boolean,
    onOpenProfile: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onLanguageChangeRisk: (Boolean) -> Unit = {},
    fixture: InteriorFixture? = null,
) {
    val context = LocalContext.current.applicationContext
    if (fixture != null) {
        // Fixture mode: the photo lives only in the composition.
        var photo by remember(fixture) { mutableStateOf(fixture.photo) }
        InteriorTuningContent(
            app = context,
            handle = null,
            client = null,
            receipts = null,
            restoring = false,
            studioStamp = false,
            photo = photo,
            restoringPhoto = false,
            offline = fixture.offline(),
            onPhoto = { photo = it },
            onOpenProfile = onOpenProfile,
            onBack = onBack,
            modifier = modifier,
            fixture = fixture,
        )
        // Returning here means fixture mode never creates a session manager, starts AccountWiring
        // or touches disk.
        return
    }
    val manager =
        remember(context) {
            AccountWiring.sessions(context) {
                val api = InUCarApi()
                SessionManager(SessionStore(context), api::refresh, api::logout)
            }
        }
    LaunchedEffect(manager) {
        AccountWiring.start(context)
    }
    val sessionState by manager.state.collectAsStateWithLifecycle()
    val handle = (sessionState as? SessionState.Active)?.handle
    val owner = handle?.accountId
    val receipt =
        remember(context, handle) {
            if (handle != null) {
                // Receipts live under noBackupFilesDir/tryon scoped to the account id, and the
                // gate lambda reports whether this handle's lifetime is still active; a new handle
                // builds a new store.
                FileInteriorReceipts(File(context.noBackupFilesDir, "tryon"), handle.accountId) {
                    handle.lifetime.isActive
                }
            } else {
                null
            }
        }
    // Keyed on studioStamp, so flipping it forgets any pending draft name and its account.
    val draftPhotoName = rememberSaveable(studioStamp) { mutableStateOf<String?>(null) }
    val draftPhotoAccount = rememberSaveable(studioStamp) { mutableStateOf<String?>(null) }
    val restoring = sessionState == SessionState.Restoring
    val offline = rememberTryOnOffline()
    val host = LocalActivity.current
    val visitPhotos = viewModel<InteriorPhotoVisits>().photos
    // A random id that survives configuration changes and saved-state restore, identifying this
    // visit in InteriorPhotoVisits.
    val visitKey = rememberSaveable(studioStamp) { UUID.randomUUID().toString() }
    // While the session is restoring the photo starts null, so nothing from a previous owner is
    // shown before the account is known; it is re-read whenever owner or restoring changes.
    var photo by remember(visitPhotos, visitKey, owner, restoring) {
        mutableStateOf(
            if (restoring) {
                null
            } else {
                visitPhotos.get(visitKey, owner)
            },
        )
    }
    // True only while a draft saved for this same account is waiting and no photo is present yet;
    // it drives restoringPhoto.
    val recovering =
        photo == null &&
            draftPhotoName.value != null &&
            owner != null &&
            draftPhotoAccount.value == owner
    LaunchedEffect(visitKey, handle, restoring) {
        if (restoring) {
            return@LaunchedEffect
        }
        val pendingName = draftPhotoName.value ?: return@LaunchedEffect
        val draftAccount = draftPhotoAccount.value
        // A draft saved under account A is dropped unread once the owner is B, as it is when a
        // photo already exists or no one is signed in.
        if (photo != null || handle == null || draftAccount != owner) {
            draftPhotoName.value = null
            draftPhotoAccount.value = null
            return@LaunchedEffect
        }
        val recovered =
            loadForTryOn {
                recoverInteriorPhoto(context, pendingName, draftAccount, owner, receipt, studioStamp)
            }.getOrNull()
        // The load suspends, so this rechecks that the handle is still live and that the user did
        // not pick a photo meanwhile.
        if (recovered != null && handle.lifetime.isActive && photo == null) {
            visitPhotos.replace(visitKey, owner, recovered)
            photo = recovered
        }
        // The draft is cleared after success or failure alike, so recovery is tried once.
        draftPhotoName.value = null
        draftPhotoAccount.value = null
    }
    // Because owner is a key, an account switch also disposes, closing the previous owner's entry
    // for this visit.
    DisposableEffect(host, visitPhotos, visitKey, owner) {
        onDispose {
            // A configuration change keeps the visit; leaving the screen drops it.
            if (host?.isChangingConfigurations != true) {
                visitPhotos.close(visitKey, owner)
            }
        }
    }
    // True when a photo is shown or one is being recovered, and reported to the caller as a
    // language-change risk.
    val photoRecoveryPending = photo != null || recovering
    // Commit state only after a successful composition.
    val latestLanguageRiskCallback by rememberUpdatedState(onLanguageChangeRisk)
    // Runs after every successful composition; ownerChanged is skipped while restoring, so the
    // visit is not moved to a null owner.
    SideEffect {
        if (!restoring) {
            visitPhotos.ownerChanged(visitKey, owner)
        }
        latestLanguageRiskCallback(photoRecoveryPending)
    }
    // On leaving the route the caller is told the risk is gone.
    DisposableEffect(Unit) {
        onDispose {
            latestLanguageRiskCallback(false)
        }
    }
    // Changing the account or the studio stamp throws away all state inside this block.
    key(handle, studioStamp) {
        // Stable across Compose lifecycle events while the same account owns
        // the authorizing handle; sign-out or account switch rebuilds it.
        val api =
            remember(handle) {
                handle?.let { activeHandle ->
                    InteriorRenderApi(
                        activeHandle.accountId,
                        {
                            // An expired session yields a null token instead of propagating
                            // SessionExpired to the render client.
                            try {
                                AccountWiring.withSession(activeHandle) { accessToken -> accessToken }
                            } catch (_: SessionExpired) {
                                null
                            }
                        },
                        { account, staleToken ->
                            if (account != activeHandle.accountId) {
                                null
                            } else {
                                AccountWiring.refreshAfter401(activeHandle, staleToken)
                            }
                        },
                    )
                }
            }
        InteriorTuningContent(
            app = context,
            handle = handle,
            client = api,
            receipts = receipt,
            restoring = restoring,
            studioStamp = studioStamp,
            photo = photo,
            restoringPhoto = recovering,
            offline = offline,
            onPhoto = { picked ->
                val activeHandle = handle
                if (activeHandle == null || activeHandle.lifetime.isActive) {
                    visitPhotos.replace(visitKey, owner, picked)
                    photo = picked
                }
            },
            onOpenProfile = onOpenProfile,
            onBack = onBack,
            modifier = modifier,
            sessionOffline = (sessionState as? SessionState.Active)?.offlineLocal == true,
        )
    }
}
