/*
 * Decides which try-on preview features are on from the debug check, launch intent extras and a
 * stored unlock flag. It also renders the developer lab: an unlock dialog, a page menu, and pages
 * that load the bundled catalog, saved projects or an isolated journal.
 * rememberTryOnCatalogPreview recomputes the flags whenever the lab developer preference changes,
 * so unlocking or locking in TryOnLabDeveloperEntry reaches its callers. Each loading page shows a
 * loading state while its result is null and an error with retry otherwise. Retry bumps a counter
 * that keys the loader, so loading starts again.
 */
package ru.rennono.inucar.feature.tryon

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import ru.rennono.inucar.data.sync.SyncRecord
import ru.rennono.inucar.ui.LocalAccountRecords
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.wiring.PapersWiring

/**
 * Fixed vehicle id passed to the lab journal, so the journal always opens the same vehicle.
 */
private const val LabJournalVehicleId = "43b3a5ec-03e1-4a2d-b1ef-9c256fa10e61"

/**
 * When no activity can be found, every extra is null, so only the stored unlock flag can still
 * enable anything.
 */
fun Context.tryOnCatalogPreview(): TryOnCatalogPreview {
    // Outside lab debug, the intent is never read and the film and wheel flags are both off.
    if (!isTryOnLabDebug()) return TryOnCatalogPreview(false, false)
    val activity = tryOnLabActivity()
    return tryOnCatalogPreview(
        debug = true,
        films = activity?.intent?.getStringExtra("CONFIG_FILM_SCOPE"),
        wheels = activity?.intent?.getStringExtra("CONFIG_WHEEL_SCOPE"),
        developer = activity?.intent?.getStringExtra("TRYON_DEVELOPER_MODE"),
        photo = activity?.intent?.getStringExtra("TRYON_PHOTO_PREVIEW"),
        photoFilmIndex = activity?.intent?.getStringExtra("PHOTO_RECOLOR_FILM_INDEX"),
        localFixtures = activity?.intent?.getStringExtra("TRYON_LOCAL_FIXTURES"),
        live = activity?.intent?.getStringExtra("TRYON_LIVE_PREVIEW"),
        unlocked = tryOnLabUnlocked(),
    )
}

/**
 * Only exact values switch a flag on: "vinyl" for films, "styles" for wheels, "1" for the others.
 * For example, with the lab channel on, live "1" and photoFilmIndex "3", live and photo preview
 * are on and the index is 3. An index of "x" gives null.
 */
fun tryOnCatalogPreview(
    debug: Boolean,
    films: String?,
    wheels: String?,
    developer: String? = null,
    photo: String? = null,
    photoFilmIndex: String? = null,
    localFixtures: String? = null,
    live: String? = null,
    unlocked: Boolean = false,
): TryOnCatalogPreview {
    // Photo and live preview both depend on this result, while the film, wheel and fixture flags
    // need only debug.
    val lab = tryOnLabChannel(debug, unlocked, developer)
    val livePreview = lab && live == "1"
    // Live preview implies photo preview, and the stored unlock alone also enables it. The film
    // index is kept only when photo preview is on.
    val photoPreview = lab && (unlocked || photo == "1" || livePreview)
    return TryOnCatalogPreview(
        debug && films == "vinyl",
        debug && wheels == "styles",
        photoPreview,
        if (photoPreview) photoFilmIndex?.toIntOrNull() else null,
        debug && localFixtures == "1",
        livePreview,
    )
}

/**
 * Computes the preview once per context and then recomputes it only when the LabDeveloperSetting
 * key changes in the "tryon-lab" preferences. Assigning preview recomposes the caller.
 */
@Composable
fun rememberTryOnCatalogPreview(): TryOnCatalogPreview {
    val context = LocalContext.current
    var preview by remember(context) { mutableStateOf(context.tryOnCatalogPreview()) }
    DisposableEffect(context) {
        val preferences = context.getSharedPreferences("tryon-lab", Context.MODE_PRIVATE)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changed ->
            if (changed == LabDeveloperSetting) preview = context.tryOnCatalogPreview()
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // The listener is removed when the context changes or the composable leaves composition,
        // so no stale context is recomputed.
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    return preview
}

/** Пока экран примерки остаётся dev-тумблером, это не меняет обычную навигацию. */
@Composable
internal fun TryOnLabDeveloperEntry(
    verify: (String) -> Boolean,
    onOpen: () -> Unit,
) {
    val context = LocalContext.current
    // Outside lab debug builds, the entry renders nothing.
    if (!context.isTryOnLabDebug()) return
    val haptics = LocalHapticFeedback.current
    // Read once from storage with plain remember, while open is saveable, so an open dialog
    // survives configuration changes.
    var unlocked by remember { mutableStateOf(context.tryOnLabUnlocked()) }
    var open by rememberSaveable { mutableStateOf(false) }
    if (unlocked) {
        InUCarButton(
            text = stringResource(R.string.volna3_lab_developer_title),
            onClick = onOpen,
        )
        val lock = stringResource(R.string.volna3_lab_developer_enabled)
        // Clears the stored flag and the local state together, so the locked buttons show at once.
        val close = remember(context) {
            {
                context.setTryOnLabUnlocked(false)
                unlocked = false
            }
        }
        InUCarButton(
            text = lock,
            onClick = close,
            style = InUCarButtonStyle.Text,
        )
        LabNotice(R.string.volna3_lab_developer_lock_hint)
    } else {
        InUCarButton(
            text = stringResource(R.string.volna3_lab_developer),
            onClick = { open = true },
            style = InUCarButtonStyle.Secondary,
        )
    }
    // Everything below is composed only while the dialog is open. Because the return leaves key
    // and failed out of composition, reopening starts with an empty field.
    if (!open) return
    var key by remember { mutableStateOf("") }
    var failed by remember { mutableStateOf(false) }
    val submit = {
        if (key.isNotBlank()) {
            // An exception from verify counts as a rejection. Surrounding spaces are trimmed, so "
            // abc " is checked as "abc", and a whitespace-only key never reaches verify.
            val ok = runCatching { verify(key.trim()) }.getOrDefault(false)
            haptics.performHapticFeedback(
                if (ok) HapticFeedbackType.Confirm else HapticFeedbackType.Reject
            )
            // Success persists the unlock, swaps to the unlocked buttons and closes the dialog.
            // Failure shows the invalid hint until the next edit.
            if (ok) {
                context.setTryOnLabUnlocked(true)
                unlocked = true
                open = false
            } else failed = true
        }
    }
    // The confirm button is disabled while the key is blank. The IME Go action calls the same
    // submit, which repeats the blank check.
    AlertDialog(
        onDismissRequest = { open = false },
        confirmButton = {
            InUCarButton(
                text = stringResource(R.string.volna3_lab_open),
                onClick = submit,
                enabled = key.isNotBlank(),
            )
        },
        dismissButton = {
            InUCarButton(
                text = stringResource(R.string.volna3_lab_cancel),
                onClick = { open = false },
                style = InUCarButtonStyle.Text,
            )
        },
        title = { Text(stringResource(R.string.volna3_lab_developer_title)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(stringResource(R.string.volna3_lab_developer_detail))
                // Any edit clears the failed state, so the error never outlives the text that
                // caused it.
                OutlinedTextField(
                    value = key,
                    onValueChange = {
                        key = it
                        failed = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.volna3_lab_developer)) },
                    supportingText = if (failed) {
                        { Text(stringResource(R.string.volna3_lab_developer_invalid)) }
                    } else null,
                    isError = failed,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Go,
                    ),
                    keyboardActions = KeyboardActions(onGo = { submit() }),
                    singleLine = true,
                )
            }
        },
    )
}

/**
 * Returns nothing when the lab cannot be opened. The page is saveable and keyed on initialPage, so
 * a different initialPage restarts navigation from it.
 */
@Composable
internal fun TryOnLabWorkshop(
    modifier: Modifier,
    onClose: () -> Unit,
    initialPage: TryOnLabPage = TryOnLabPage.Menu,
    initialPhotoName: String? = null,
    initialFilmId: String? = null,
    onHandoff: ((String, String?, String?) -> Unit)? = null,
) {
    val context = LocalContext.current
    if (!context.canOpenTryOnLab()) return
    val data = remember(context) { TryOnLabProjects.open(context) }
    var page by rememberSaveable(initialPage) { mutableStateOf(initialPage) }
    // Example: starting on Menu and now on Journal, back goes to Menu, and from Menu it closes.
    // Starting on Photo, back from Photo closes directly.
    fun back() {
        if (page != initialPage && page != TryOnLabPage.Menu) page = TryOnLabPage.Menu else onClose()
    }
    // System back uses the same rule as the close buttons.
    BackHandler(onBack = ::back)
    when (page) {
        TryOnLabPage.Menu -> LabLayout(
            modifier = modifier,
            title = R.string.volna3_lab_developer_title,
            closeLabel = R.string.volna3_lab_close,
            close = ::back,
        ) {
            // Each menu entry just switches the saved page, and the back rule brings it back to
            // the menu.
            listOf(
                TryOnLabPage.Photo to R.string.volna3_lab_photo_entry,
                TryOnLabPage.Live to R.string.volna3_lab_live_title,
                TryOnLabPage.Sketch to R.string.volna3_lab_local_create,
                TryOnLabPage.Projects to R.string.volna3_lab_projects,
                TryOnLabPage.Journal to R.string.volna3_lab_journal,
            ).forEach { (target, label) ->
                InUCarButton(
                    text = stringResource(label),
                    onClick = { page = target },
                    style = InUCarButtonStyle.Secondary,
                )
            }
        }
        TryOnLabPage.Projects -> {
            val projects = data.projects
            var refreshVersion by remember { mutableIntStateOf(0) }
            // The flow is rebuilt when refreshVersion changes, which subscribes again after a
            // failure. catch turns an upstream error into one failure value that ends the flow,
            // and null until the first emission means loading.
            val recordsResult by remember(projects, refreshVersion) {
                projects.observe()
                    .map { Result.success(it) }
                    .catch { emit(Result.failure(it)) }
            }.collectAsStateWithLifecycle(initialValue = null)
            val records = recordsResult?.getOrNull()
            if (records == null) {
                LabLayout(modifier, R.string.volna3_lab_projects, R.string.volna3_lab_close, ::back) {
                    if (recordsResult == null) LabLoading(R.string.tryon_loading)
                    else InUCarState(
                        kind = InUCarStateKind.Error,
                        title = stringResource(R.string.volna3_lab_projects),
                        action = InUCarStateAction(stringResource(R.string.volna3_lab_retry)) {
                            refreshVersion++
                        },
                    )
                }
            } else {
                // Records without a saved project are dropped, and the rest are shown newest
                // first.
                TryOnProjectsScreen(
                    modifier = modifier,
                    projects = records.mapNotNull(SyncRecord::savedTryOnProject).sortedByDescending { it.createdAtMs },
                    store = projects,
                    catalog = null,
                    onBack = ::back,
                    onContinue = null,
                )
            }
        }
        TryOnLabPage.Journal -> TryOnLabJournal(modifier, data, ::back)
        TryOnLabPage.Photo, TryOnLabPage.Live, TryOnLabPage.Sketch -> {
            var retryVersion by remember { mutableIntStateOf(0) }
            // key on context and retryVersion discards the old state on retry and starts a fresh
            // producer, which restarts at null and so shows loading again.
            val catalogResult by key(context, retryVersion) {
                produceState<Result<TryOnCatalog>?>(null) {
                    value = loadForTryOn { readLabCatalog(context) }
                }
            }
            val catalog = catalogResult?.getOrNull()
            if (catalog == null) {
                LabLayout(modifier, R.string.volna3_lab_developer_title, R.string.volna3_lab_close, ::back) {
                    if (catalogResult == null) LabLoading(R.string.tryon_loading)
                    else InUCarState(
                        kind = InUCarStateKind.Error,
                        title = stringResource(R.string.volna3_lab_no_films),
                        action = InUCarStateAction(stringResource(R.string.volna3_lab_retry)) {
                            retryVersion++
                        },
                    )
                }
            } else {
                // Keyed by page, so switching between Photo, Live and Sketch recreates the screen
                // instead of carrying its state over.
                key(page) {
                    if (page == TryOnLabPage.Live) {
                        LiveTryOnPreview(
                            modifier = modifier,
                            catalog = catalog,
                            initialFilmId = initialFilmId,
                            onBack = ::back,
                            onHandoff = onHandoff?.let { save -> { entry: String -> save(entry, null, null) } },
                        )
                    } else {
                        TryOnLabPhoto(
                            modifier = modifier,
                            catalog = catalog,
                            store = data.projects,
                            initialPhotoName = initialPhotoName,
                            initialFilmId = initialFilmId,
                            sketchMode = page == TryOnLabPage.Sketch,
                            onBack = ::back,
                            onHandoff = onHandoff,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Each catalog name maps to tryon/Catalogs/<name>.json in assets. The reads block, and a missing
 * asset throws from assets.open. importLabResultFixture calls this on Dispatchers.IO.
 */
internal fun readLabCatalog(context: Context): TryOnCatalog = TryOnCatalog.load { name ->
    context.assets.open("tryon/Catalogs/$name.json").bufferedReader().use { it.readText() }
}

@Composable
private fun TryOnLabJournal(
    modifier: Modifier,
    data: TryOnLabData,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Изолированный каталог: файлы лаборатории не попадают в основные данные.
    val journalContext = remember(context) {
        object : ContextWrapper(context) {
            override fun getNoBackupFilesDir(): File = File(context.noBackupFilesDir, "tryon-lab")
        }
    }
    // The fixture mode is on only when the hosting activity's intent carries the extra "1".
    val resultFixture = context.tryOnLabActivity()
        ?.intent
        ?.getStringExtra("TRYON_JOURNAL_RESULT_FIXTURE") == "1"
    var retryVersion by remember { mutableIntStateOf(0) }
    // Registration runs again whenever the data, the retry counter or the fixture flag changes.
    val registered by key(data, retryVersion, resultFixture) {
        produceState<Result<Unit>?>(null) {
            value = loadForTryOn {
                registerLabJournal(data, resultFixture, context)
            }
        }
    }
    // Only a successful registration shows the journal, with the lab's records supplied as
    // LocalAccountRecords.
    if (registered?.isSuccess == true) {
        CompositionLocalProvider(
            LocalContext provides journalContext,
            LocalAccountRecords provides data.records,
        ) {
            PapersWiring.LabJournal(data.records, LabJournalVehicleId, onBack)
        }
    } else {
        LabLayout(modifier, R.string.volna3_lab_journal, R.string.volna3_lab_close, onBack) {
            if (registered == null) LabLoading(R.string.tryon_loading)
            else InUCarState(
                kind = InUCarStateKind.Error,
                title = stringResource(R.string.volna3_lab_journal),
                action = InUCarStateAction(stringResource(R.string.volna3_lab_retry)) { retryVersion++ },
            )
        }
    }
}

/**
 * Reads the demo and the first catalog film with a parseable hex on IO, then recolors and
 * JPEG-encodes on Default. first throws NoSuchElementException if no film qualifies, and
 * requireNotNull throws if the demo has no bundled mask. The result id and creation time are
 * fixed, so every import writes the same entry.
 */
internal suspend fun importLabResultFixture(context: Context, store: TryOnProjects) {
    val (demo, film) = withContext(Dispatchers.IO) {
        val demo = readLabDemo(context)
        demo to readLabCatalog(context).films.first { parsePhotoFilmHex(it.hex) != null }
    }
    val bytes = withContext(Dispatchers.Default) {
        val mask = requireNotNull(demo.bundledMask)
        TryOnPhotos.jpeg(recolorLabFrame(demo.bitmap, mask, film))
    }
    store.importLocalResult(
        resultId = "fixture-render",
        title = film.labDisplayName,
        look = TryOnLook(filmId = film.id),
        source = demo.source,
        preview = LocalTryOnPreview(bytes = bytes, createdAtMs = 1767225600000L),
    )
}

/**
 * A normalized query longer than 512 characters returns nothing. Every space-separated token must
 * appear as a substring of the film's normalized fields. An empty normalized query splits into one
 * empty token, which matches everything, so only the finish filter applies.
 */
internal fun searchVinylFilms(
    vinyl: List<VinylFilm>,
    search: String,
    finish: FilmFinish?,
): List<Film> {
    val normalized = normalizeCatalogText(search)
    if (normalized.length > 512) return emptyList()
    val tokens = normalized.split(" ")
    return vinyl.mapNotNull { source ->
        val details = source.finish?.trim()
        val effect = source.effect?.trim()
        // The finish comes first, so it decides the prefix, and distinct drops an effect equal to
        // the finish. For example, finish " Глянцевая " and effect "металлик" give "Глянцевая ·
        // металлик", which maps to gloss.
        val characterstics = listOfNotNull(details, effect).filter(String::isNotEmpty).distinct().joinToString(" · ")
        val filmFinish = when {
            characterstics.startsWith("глян", ignoreCase = true) -> "gloss"
            characterstics.startsWith("мат", ignoreCase = true) -> "matte"
            characterstics.startsWith("сатин", ignoreCase = true) -> "satin"
            else -> "other"
        }
        // The finish filter runs before text matching, and films classed "other" pass only when
        // finish is null or FilmFinish.from("other") equals it.
        if (finish != null && FilmFinish.from(filmFinish) != finish) return@mapNotNull null
        val haystack = normalizeCatalogText(
            listOfNotNull(
                source.manufacturer,
                source.series,
                source.officialSku,
                source.name,
                source.finish,
                source.effect,
                source.polymer,
            ).joinToString(" ")
        )
        // Matching is by substring, not whole words, so a token that is part of a longer word
        // still matches.
        if (tokens.any { it !in haystack }) return@mapNotNull null
        Film(
            id = source.id,
            brand = source.manufacturer,
            code = source.officialSku,
            name = source.name,
            finish = filmFinish,
            hex = source.preview?.hex,
            collection = source.series,
            material = source.polymer,
            verifiedAt = source.provenance?.verifiedAt,
        )
    }
}

/**
 * Strips a leading "в стиле " and then a leading "кованых ", ignoring case, trims, and keeps the
 * first word. For example, "В стиле кованых BBS LM" becomes "BBS". A null note or an empty result
 * gives null.
 */
internal fun wheelStyleBrand(note: String?): String? =
    note?.replace(Regex("^в стиле ", RegexOption.IGNORE_CASE), "")
        ?.replace(Regex("^кованых ", RegexOption.IGNORE_CASE), "")
        ?.trim()
        ?.substringBefore(' ')
        ?.takeIf { it.isNotEmpty() }
