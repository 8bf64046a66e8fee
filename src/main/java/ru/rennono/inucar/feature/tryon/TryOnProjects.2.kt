/*
 * Shows saved try-on projects as a list and, once one is picked, as a detail view with deletion
 * and a resume action. TryOnProjectsScreen owns the selected id and all delete state, and renders
 * either one TryOnProjectRow per project or TryOnProjectDetail for the matching project. Rows and
 * detail read image bytes from the TryOnProjects store as flows and wrap each outcome in Result,
 * so a failed load becomes an error or empty state rather than an exception during composition.
 * The detail then turns those bytes into bitmaps through projectBitmap before choosing what to
 * draw.
 */
package ru.rennono.inucar.feature.tryon

import android.graphics.Bitmap
import android.text.format.DateFormat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import coil3.compose.AsyncImage

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarMediaSkeleton
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarThumbnailRow
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.InUCarWarmCanvas

/** Экран проектов: список сохранённых подборов и открытие проекта. */
@Composable
fun TryOnProjectsScreen(
    modifier: Modifier,
    projects: List<SavedTryOnProject>,
    store: TryOnProjects,
    catalog: TryOnCatalog?,
    onBack: () -> Unit,
    onCreateNewLook: (() -> Unit)? = null,
    loading: Boolean = false,
    onContinue: (suspend (SavedTryOnProject, ByteArray) -> Unit)?
) {
    // Stores only the id, saved across recreation. If that id drops out of projects, for example
    // after a delete, project becomes null and the list is shown again.
    var selected by rememberSaveable { mutableStateOf<String?>(null) }
    // The delete and dialog flags below use plain remember, so unlike selected they are lost on
    // configuration change.
    var pendingDelete by remember { mutableStateOf<SavedTryOnProject?>(null) }
    var deleting by remember { mutableStateOf(false) }
    var deleteInfo by remember { mutableStateOf(false) }
    var deleteError by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val project = projects.find { it.id == selected }
    // Enabled only while a project is open. On the list, system back is left to whatever handler
    // sits further out.
    BackHandler(enabled = project != null) { selected = null }

    val projectContent = project
    if (projectContent == null) {
        InUCarWarmCanvas(modifier = modifier.fillMaxWidth()) {
            LazyColumn(
                modifier = Modifier.widthIn(max = InUCarLayout.contentMaxWidth).fillMaxWidth().align(Alignment.TopCenter),
                contentPadding = PaddingValues(horizontal = InUCarSpacing.pageInset),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)
            ) {
                item { TryOnHeader(titleRes = R.string.tryon_projects, onBack = onBack) }
                // The empty state is skipped while loading, but the rows from items below are
                // outside this branch, so existing projects still render under the skeleton.
                if (loading) { item { TryOnTabSkeleton(showMode = false) } }
                else if (projects.isEmpty()) item {
                    InUCarCard(modifier = Modifier.fillMaxWidth()) {
                        // The create action appears only when onCreateNewLook is supplied;
                        // otherwise the empty card has no button.
                        InUCarState(InUCarStateKind.Empty, stringResource(R.string.tryon_projects_empty_title), message = stringResource(R.string.tryon_projects_empty_detail), action = onCreateNewLook?.let { action -> InUCarStateAction(stringResource(R.string.tryon_projects_create), action) })
                    }
                }
                // Keying by id keeps each row's remembered thumbnail flow with its project when
                // the list reorders; LazyColumn throws on duplicate keys, so ids must be unique.
                items(projects, key = { it.id }) { saved ->
                    TryOnProjectRow(project = saved, store = store, onOpen = { selected = saved.id }, onDelete = { pendingDelete = saved }, deleteEnabled = !deleting)
                }
            }
        }
    } else {
        // Keying on the id throws away the detail's remembered busy flag, error flag and flows
        // when a different project is opened.
        key(projectContent.id) {
            TryOnProjectDetail(
                modifier = modifier,
                project = projectContent,
                store = store,
                catalog = catalog,
                onBack = { selected = null },
                onContinue = onContinue
            )
        }
    }
    // The dialog closes before the delete starts. While it runs, every row's delete button is
    // disabled, and deleting resets even if delete throws. The info dialog appears only when
    // delete completes; a failed delete shows the error dialog.
    pendingDelete?.let { saved ->
        AlertDialog(onDismissRequest = { pendingDelete = null }, confirmButton = { InUCarButton(text = stringResource(R.string.tryon_delete_project), onClick = { pendingDelete = null; deleting = true; scope.launch { try { store.delete(saved); deleteInfo = true } catch (c: CancellationException) { throw c } catch (e: Exception) { deleteError = true } finally { deleting = false } } }, style = InUCarButtonStyle.Text) }, dismissButton = { InUCarButton(text = stringResource(R.string.tryon_cancel), onClick = { pendingDelete = null }, style = InUCarButtonStyle.Text) }, title = { Text(stringResource(R.string.tryon_delete)) }, text = { Text(stringResource(R.string.tryon_delete_project_detail, saved.title)) })
    }
    // Set only after store.delete returns normally, so it never overlaps the error dialog for the
    // same attempt.
    if (deleteInfo) AlertDialog(
        onDismissRequest = { deleteInfo = false },
        confirmButton = { InUCarButton(text = stringResource(R.string.tryon_understood), onClick = { deleteInfo = false }, style = InUCarButtonStyle.Text) },
        title = { Text(stringResource(R.string.tryon_run_deleted)) },
        text = { Text(stringResource(R.string.tryon_run_delete_detail)) }
    )
    if (deleteError) AlertDialog(
        onDismissRequest = { deleteError = false },
        confirmButton = { InUCarButton(text = stringResource(R.string.tryon_understood), onClick = { deleteError = false }, style = InUCarButtonStyle.Text) },
        title = { Text(stringResource(R.string.tryon_delete_project_error)) },
        text = { Text(stringResource(R.string.tryon_delete_project_error_detail)) }
    )
}

/** Короткая дата проекта без времени; null, если дата неизвестна. */
@Composable
fun tryOnProjectShortDate(createdAtMs: Long?): String? {
    // Locale comes from the current configuration so the pattern follows a language change; zone
    // and year are read on every recomposition.
    val configuration = LocalConfiguration.current
    val locale = configuration.locales[0]
    val zone = ZoneId.systemDefault()
    val currentYear = LocalDate.now(zone).year
    // currentYear is a key, so the cached text is rebuilt when the year changes and a date can
    // lose or gain its year part.
    return remember(createdAtMs, locale, zone, currentYear) {
        createdAtMs?.let { value ->
            val date = Instant.ofEpochMilli(value).atZone(zone).toLocalDate()
            // A date in the current year uses the month-and-day skeleton; any other year adds y.
            // getBestDateTimePattern then orders these fields as the locale expects.
            val skeleton = if (date.year == currentYear) "MMMd" else "yMMMd"
            DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(locale, skeleton), locale).format(date)
        }
    }
}

@OptIn(ExperimentalCoroutinesApi::class)
@Composable
internal fun TryOnProjectRow(project: SavedTryOnProject, store: TryOnProjects, onOpen: () -> Unit, onDelete: () -> Unit, deleteEnabled: Boolean) {
    // Always a medium localized date in the system zone, year included, and recomputed only when
    // createdAtMs changes.
    val date = remember(project.createdAtMs) { project.createdAtMs?.let { DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(it)) } }
    // Превью проекта, а если его нет — исходное фото.
    val thumbnail by remember(store, project.sourceHash, project.previewHash) {
        store.observePreview(project)
            .catch { emit(null) }
            .flatMapLatest { preview ->
                if (preview != null) flowOf(Result.success(preview))
                else store.observeSource(project)
                    .map { source -> Result.success(source) }
                    .catch { emit(Result.failure(it)) }
            }
    }.collectAsStateWithLifecycle(initialValue = null)
    InUCarCard(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onOpen)
    ) {
        InUCarThumbnailRow(
            title = project.title.ifBlank { stringResource(R.string.tryon_project) },
            subtitle = date,
            badge = stringResource(R.string.tryon_selection_count, project.selection.categoryCount),
            thumbnail = {
                when (val result = thumbnail) {
                    // null means nothing has been emitted yet. A failed source load, or a source
                    // with no bytes, leaves the slot empty instead of showing the skeleton.
                    null -> InUCarMediaSkeleton(Modifier.fillMaxSize())
                    else -> result.getOrNull()?.let { bytes ->
                        AsyncImage(model = bytes, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                    }
                }
            }
        )
        // Disabled on every row while any delete is running, so a second delete cannot start
        // before the first ends.
        InUCarButton(
            text = stringResource(R.string.tryon_delete),
            onClick = onDelete,
            style = InUCarButtonStyle.Text,
            enabled = deleteEnabled
        )
    }
}

@Composable
private fun TryOnProjectDetail(
    modifier: Modifier,
    project: SavedTryOnProject,
    store: TryOnProjects,
    catalog: TryOnCatalog?,
    onBack: () -> Unit,
    onContinue: (suspend (SavedTryOnProject, ByteArray) -> Unit)?
) {
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var continueError by remember { mutableStateOf(false) }
    // The explicit type arguments widen to a nullable Result, so catch can emit a failure and the
    // initial null fits. That gives three states: null while loading, success with possibly null
    // bytes, and failure.
    val source by remember(store, project.sourceHash) {
        store.observeSource(project).map<ByteArray?, Result<ByteArray?>?> { Result.success(it) }.catch { emit(Result.failure(it)) }
    }.collectAsStateWithLifecycle(initialValue = null)
    val preview by remember(store, project.previewHash) {
        store.observePreview(project).map<ByteArray?, Result<ByteArray?>?> { Result.success(it) }.catch { emit(Result.failure(it)) }
    }.collectAsStateWithLifecycle(initialValue = null)
    // getOrNull folds a failed load and a missing image into the same null.
    val sourceBytes = source?.getOrNull()
    val previewBytes = preview?.getOrNull()
    val sourceBitmap by projectBitmap(sourceBytes)
    val previewBitmap by projectBitmap(previewBytes)
    TryOnScroll(modifier) {
        TryOnHeader(titleRes = R.string.tryon_project, onBack = onBack)
        Text(text = project.title, style = InUCarType.title)
        val sourceImage = sourceBitmap?.getOrNull()
        val previewImage = previewBitmap?.getOrNull()
        // The first error wins in this order: source load, preview load, source decode, preview
        // decode.
        val openError = source?.exceptionOrNull() ?: preview?.exceptionOrNull() ?: sourceBitmap?.exceptionOrNull() ?: previewBitmap?.exceptionOrNull()
        when {
            // A preview takes priority and is compared against the source even when the source
            // bitmap is absent.
            previewImage != null -> CompareImages(sourceImage, previewImage)
            sourceImage != null -> Image(bitmap = sourceImage.asImageBitmap(), contentDescription = stringResource(R.string.tryon_photo), contentScale = ContentScale.Fit, modifier = Modifier.fillMaxWidth().heightIn(max = 440.dp).clip(RoundedCornerShape(InUCarRadius.card)).background(InUCarPalette.stage))
            // Reached only when both loads have finished and any bytes present have finished
            // decoding. For example, a source that loaded but failed to decode, with no preview,
            // gives openError from sourceBitmap and shows the error state.
            source != null && preview != null && (sourceBytes == null || sourceBitmap != null) && (previewBytes == null || previewBitmap != null) -> if (openError != null) {
                val offline = isTryOnOffline(openError)
                InUCarState(if (offline) InUCarStateKind.Offline else InUCarStateKind.Error, stringResource(if (offline) R.string.volna3_lab_offline else R.string.tryon_photo_open_error))
            } else InUCarState(InUCarStateKind.Empty, stringResource(R.string.tryon_project_missing_image))
            else -> InUCarMediaSkeleton(modifier = Modifier.fillMaxWidth().heightIn(max = 440.dp).aspectRatio(4f / 3f).semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite }, caption = stringResource(R.string.tryon_loading))
        }
        TryOnLookDetails(catalog = catalog, look = project.selection)
        // The resume button exists only when the caller supplies onContinue.
        onContinue?.let { resume ->
            InUCarButton(text = stringResource(R.string.tryon_continue_exterior), onClick = {
                busy = true
                scope.launch {
                    try {
                        // Reads the source again with first() instead of reusing sourceBytes. If
                        // it yields null, resume is skipped and only busy is reset.
                        val bytes = store.observeSource(project).first()
                        if (bytes != null) resume(project, bytes)
                    } catch (c: CancellationException) {
                        // Cancellation, for example when the detail leaves composition, is
                        // rethrown so it is not reported as an open error.
                        throw c
                    } catch (e: Exception) {
                        // Catches failures from both the source read and resume itself.
                        continueError = true
                    } finally {
                        busy = false
                    }
                }
            }, enabled = sourceBytes != null && !busy)
            // Shown whenever the source load has finished without bytes, and that includes a
            // failed load, since getOrNull returns null for failures too.
            if (source != null && sourceBytes == null) Text(text = stringResource(R.string.tryon_project_needs_source))
        }
        if (continueError) InUCarState(InUCarStateKind.Error, stringResource(R.string.tryon_photo_open_error))
    }
}

/** Декодирует байты проекта в [Bitmap]; null, пока загрузка не завершена или байтов нет. */
@Composable
private fun projectBitmap(bytes: ByteArray?): State<Result<Bitmap>?> = key(bytes) {
    produceState<Result<Bitmap>?>(initialValue = null) {
        if (bytes != null) {
            // With null bytes the value stays null forever; TryOnProjectDetail accounts for this
            // by checking the bytes before waiting on the bitmap.
            value = loadForTryOn { maxTryOnPhotoDecodeBytes(bytes) }
        }
    }
}
