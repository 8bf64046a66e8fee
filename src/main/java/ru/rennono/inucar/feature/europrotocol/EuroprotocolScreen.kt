package ru.rennono.inucar.feature.europrotocol

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import ru.rennono.inucar.data.observeVehicles
import ru.rennono.inucar.feature.papers.documents.LocalAccidentArchive
import ru.rennono.inucar.feature.papers.documents.SecurePapersWindow
import ru.rennono.inucar.ui.LocalAccountRecords

/**
 * Сохраняет путь мастера как список имён этапов: сначала история, последним — текущий этап.
 */
internal val euroPathSaver: Saver<EuroPath, java.util.ArrayList<String>> = Saver(
    save = { p ->
        java.util.ArrayList(
            (p.history + p.stage).map { it.name },
        )
    },
    restore = { restoreEuroPath(it) },
)

/**
 * Экран европротокола. Если ссылка-приглашение не разобралась или нет аккаунта,
 * показывается только панель с выходом назад; иначе — мастер оформления.
 */
@Composable
fun EuroprotocolScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onReadGuide: (() -> Unit)? = null,
    profileName: String? = null,
    incomingUrl: String? = null,
    unlockDraft: (suspend () -> EuroUnlockResult)? = null,
    papersForVehicle: (suspend (String) -> EuroVehiclePapers)? = null,
    documentScanner: EuroDocumentScanner? = null,
    lockEnabled: Boolean = unlockDraft != null,
    isCurrent: () -> Boolean = { true },
    requestCamera: ((granted: (Boolean) -> Unit) -> Unit)? = null,
    incomingVisit: EuroGuestVisit? = null,
    schemePhotos: (@Composable (EuroSketch, (EuroSketch) -> Unit) -> Unit)? = null,
    draftRoot: File? = null,
) {
    val context = LocalContext.current
    val accounts = LocalAccountRecords.current

    // Без переданного визита он собирается из ссылки-приглашения.
    val visit = incomingVisit ?: remember(incomingUrl) {
        incomingUrl?.let { EuroInvite.guest(it) }?.let { EuroGuestVisit(it) }
    }
    // Ссылка пришла, но приглашение из неё не разобрать.
    if (incomingUrl != null && visit == null) {
        // System back must leave too, since nothing else on this panel handles it.
        BackHandler(onBack = onBack)
        EuroPane(modifier, onBack) { EuroInviteInvalid() }
        return
    }
    // Без аккаунта черновик привязать не к чему.
    if (accounts == null) {
        BackHandler(onBack = onBack)
        EuroPane(modifier, onBack) { EuroNoAccount() }
        return
    }

    // A change of account or visit discards all state remembered below and starts the wizard over.
    key(accounts, visit) {
        // The counter is keyed by the account, so switching accounts resets it to 0.
        val retry = remember(accounts) { mutableStateOf(0) }
        // Каждый повтор пересоздаёт подписку на список машин.
        val vehicles by key(retry.value) {
            // A new retry value makes remember build a fresh flow. Errors become Result.failure
            // instead of ending collection, and null means no answer yet.
            remember(accounts) {
                accounts.observeVehicles().map { Result.success(it) }.catch { emit(Result.failure(it)) }
            }.collectAsStateWithLifecycle(initialValue = null)
        }

        val store = remember(accounts, draftRoot) {
            // Drafts are scoped by accountId. The fallback directory is Android's no-backup
            // directory, so these files stay out of automatic backups.
            EuroDraftStore(draftRoot ?: context.noBackupFilesDir, accounts.accountId)
        }
        DisposableEffect(store) {
            // The guest drafts are deleted only when this composition leaves and isCurrent()
            // reports false. A key change while the screen is still current keeps the files. With
            // the default isCurrent, nothing is ever cleared.
            EuroprotocolScreenDisposable(isCurrent, store)
        }
        val archive = remember(accounts) { LocalAccidentArchive(context, accounts) }
        // Имя из профиля читается с диска, только если его не передали.
        val storedName by produceState<String?>(null, accounts, profileName) {
            // The disk read runs on euroDisk, so it queues behind draft file work. Any failure
            // yields null.
            value = profileName ?: withContext(euroDisk) {
                runCatching { storedName(accounts, context) }.getOrNull()
            }
        }
        // euroPapers is used only when no papersForVehicle is given.
        val papers = remember<suspend (String?, ZoneId) -> EuroVehiclePapers?>(accounts, papersForVehicle) {
            { vin, zone ->
                vin?.let { papersForVehicle?.invoke(it) } ?: accounts.euroPapers(vin, zone)
            }
        }
        SecurePapersWindow()
        EuroWizard(
            modifier,
            store,
            archive,
            vehicles,
            retry = { retry.value += 1 },
            visit,
            unlockDraft,
            lockEnabled,
            isCurrent,
            storedName,
            papers,
            documentScanner,
            requestCamera,
            onBack,
            onReadGuide,
            schemePhotos,
        )
    }
}

/**
 * Область для записи черновиков, не привязанная к жизни экрана.
 */
internal val euroWriter = CoroutineScope(SupervisorJob() + euroDisk)
