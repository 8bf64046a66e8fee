/*
 * Builds three Compose screens that prepare a vehicle's stories for use outside the app: a JSON
 * archive export, shareable story card images, and a vehicle page preview. The archive and the
 * card images are each computed inside produceState under a key. The key holds the inputs plus an
 * attempt counter, so any input change or a retry tap restarts the work from the loading state.
 * Text that leaves the app goes through scrubStoryExportText, which masks registration document
 * numbers and the vehicle's own identifiers. Sharing goes through StoryExportButton, which runs
 * the share in a coroutine and reports failure in an alert.
 */
package ru.rennono.inucar.feature.papers.export

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.text.format.Formatter
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.data.VehicleInfo
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.feature.papers.documents.PaperAlert
import ru.rennono.inucar.feature.papers.documents.PaperSection
import ru.rennono.inucar.feature.papers.documents.sharePaper
import ru.rennono.inucar.feature.papers.documents.sharePapers
import ru.rennono.inucar.feature.papers.documents.hasPapersSharing
import ru.rennono.inucar.feature.papers.stories.RemovedStory
import ru.rennono.inucar.feature.papers.stories.StoriesRepository
import ru.rennono.inucar.feature.papers.stories.Story
import ru.rennono.inucar.feature.papers.stories.decodeStory
import ru.rennono.inucar.feature.papers.stories.storyHighlights
import ru.rennono.inucar.feature.papers.stories.storyDate
import ru.rennono.inucar.feature.papers.stories.storyMileage
import ru.rennono.inucar.feature.papers.stories.storyRubles
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarMediaSkeleton
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Writes an archive of this vehicle's live and removed stories to a temporary cache file, then
 * shows its counts and size and offers to share it. Removed stories are decoded from their stored
 * record to test ownership, so a record that fails to decode is left out of the archive.
 */
@Composable
internal fun StoriesArchiveScreen(
    vehicleId: String?,
    live: List<Story>,
    trash: List<RemovedStory>,
    repository: StoriesRepository,
    info: VehicleInfo?,
) {
    val context = LocalContext.current
    // The on-screen notice uses the UI language, while privateRu below is the copy written into
    // the file.
    val privateDocument = stringResource(R.string.papers_archive_private)
    // The archive text itself is always written in Russian.
    val privateRu = remember(context) { russianStoryExport(context).getString(R.string.papers_archive_private) }
    val defaultTitle = stringResource(R.string.vehicle_default_title)
    // Stays null when info is null, and the filename slug then falls back to "vehicle". Otherwise
    // it picks a non-blank nickname, then a non-blank make and model, then the default title.
    val vehicle =
        info?.let {
            it.nickname?.takeIf(String::isNotBlank)
                ?: it.makeAndModel.takeIf(String::isNotBlank)
                ?: defaultTitle
        }
    // Part of the archive key below, so incrementing it from the retry action forces a fresh
    // export.
    var attempt by remember { mutableIntStateOf(0) }
    // A new key drops the previous result, so a retry starts again from the loading state.
    val archive by key(repository, vehicleId, live, trash, attempt) {
        produceState<Result<StoriesArchive>?>(initialValue = null) {
            // A random UUID in the name gives each export its own file, so an export restarted by
            // a key change does not write over a file still being deleted.
            val temp = File(context.cacheDir, "inucar-archive-${UUID.randomUUID()}.json")
            try {
                value =
                    Result.success(
                        exportStoriesArchive(
                            output = temp,
                            vehicleId = vehicleId,
                            live = live.filter { it.belongsTo(vehicleId) },
                            trash = trash.filter { decodeStory(it.record)?.belongsTo(vehicleId) == true },
                            privacy = privateRu,
                            mediaBytes = repository::readMedia,
                        ),
                    )
                // Keeps the producer suspended after success so the finally block does not delete
                // the file while the ready card reads its length and the share button copies it.
                // The file is removed only when the key changes or the screen leaves composition.
                awaitCancellation()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Any other exception becomes a failure result, which shows the error state with a
                // retry action.
                value = Result.failure(error)
            } finally {
                // Runs right away after a failure, and after cancellation following success, so
                // the cache file never outlives its key.
                temp.delete()
            }
        }
    }
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
    ) {
        when (val state = archive) {
            null ->
                InUCarState(
                    InUCarStateKind.Loading,
                    stringResource(R.string.papers_loading),
                )
            else ->
                if (state.isFailure) {
                    InUCarState(
                        InUCarStateKind.Error,
                        stringResource(R.string.papers_archive_error),
                        action = InUCarStateAction(stringResource(R.string.papers_retry)) { attempt++ },
                    )
                } else {
                    // Cannot throw here, because the failure case is handled in the branch above.
                    val ready = state.getOrThrow()
                    PaperSection(R.string.papers_archive_ready)
                    Text(stringResource(R.string.papers_archive_ready_body))
                    Text(
                        privateDocument,
                        style = InUCarType.support,
                    )
                    InUCarCard(Modifier.fillMaxWidth()) {
                        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                            Text(stringResource(R.string.papers_archive_records, ready.records))
                            Text(stringResource(R.string.papers_archive_media, ready.media))
                            Text(
                                stringResource(
                                    R.string.papers_archive_size,
                                    Formatter.formatFileSize(context, ready.file.length()),
                                ),
                            )
                            // Shown only when some media could not be included, so a complete
                            // archive shows no warning.
                            if (ready.missing > 0) {
                                Text(stringResource(R.string.papers_archive_missing, ready.missing))
                            }
                        }
                    }
                    // The share copies the cached file into whatever target sharePaper supplies.
                    // The name uses exportedAt rather than the current time, so sharing the same
                    // archive again gives the same filename.
                    StoryExportButton(R.string.papers_archive_error) {
                        sharePaper(context, "application/json", "json", storiesArchiveFilename(vehicle, ready.exportedAt)) { target ->
                            ready.file.copyTo(target, overwrite = true)
                        }
                    }
                }
        }
    }
}

/**
 * Builds a filename from a slug of the vehicle name plus a timestamp. For example, "  My  Car\tX "
 * is trimmed, its whitespace runs become single spaces, and after lowercasing it reads "my car x".
 * Each space then becomes a dash, giving the slug "my-car-x". A null, blank or all-symbol name
 * yields the slug "vehicle".
 */
internal fun storiesArchiveFilename(
    vehicleName: String?,
    now: Instant,
): String {
    // Tests whether a grapheme cluster begins with a letter or digit. A letter carrying combining
    // marks is therefore kept whole instead of being turned into a dash.
    val leading = Regex("^[\\p{L}\\p{N}]")
    val trimmed =
        Regex("\\X").findAll(vehicleName.orEmpty().trim().replace(Regex("[\\s\\p{Z}]+"), " "))
            .take(36).joinToString("") { it.value }.lowercase()
    val slug =
        Regex("\\X").findAll(trimmed)
            .joinToString("") { if (leading.containsMatchIn(it.value)) it.value else "-" }
            .replace(Regex("-+"), "-")
            .trim('-').ifEmpty { "vehicle" }
    // Truncating to seconds drops the fraction from the ISO-8601 text, and removing colons turns
    // hh:mm:ss into hhmmss, because some file systems reject colons in names.
    val stamp = now.truncatedTo(ChronoUnit.SECONDS).toString().replace(":", "")
    return "dosie-stories-$slug-$stamp.json"
}

/**
 * Renders one story into card bitmaps, optionally with its photos, and shares them as PNG files.
 * The text on the cards is scrubbed and written in Russian, while the surrounding screen stays in
 * the UI language.
 */
@Composable
fun StorySharePreview(
    story: Story,
    info: VehicleInfo?,
    repository: StoriesRepository,
) {
    val context = LocalContext.current
    var attempt by remember { mutableIntStateOf(0) }
    // Saved per story id, so opening a different story starts with images off again.
    var includeImages by rememberSaveable(story.id) { mutableStateOf(false) }
    val haptic = LocalHapticFeedback.current
    // Mirrors the share button's pending state through onPending, so the images toggle is disabled
    // while a share is running.
    var pending by remember { mutableStateOf(false) }
    // Card labels and the no-date fallback come from this Russian-configured context, not from the
    // UI locale.
    val exportContext = remember(context) { russianStoryExport(context) }
    val labels =
        remember(exportContext) {
            ScrubLabels(
                exportContext.getString(R.string.papers_export_hidden),
                exportContext.getString(R.string.papers_export_link_hidden),
                exportContext.getString(R.string.papers_export_doc_hidden),
            )
        }
    // Unlike the other screens, a blank nickname falls through to makeAndModel even if that is
    // blank too, and a missing info gives an empty string.
    val vehicle =
        info?.nickname?.takeIf(String::isNotBlank)
            ?: info?.makeAndModel
            ?: ""
    // Every non-null identifier of the vehicle is passed to the scrubber, so it is masked wherever
    // it appears in the card text.
    val secrets = listOfNotNull(info?.vin, info?.lastVehicleNumber, info?.lastFullVin, info?.plate)
    val date =
        storyDate(story, AppLanguage.Russian)
            ?: exportContext.getString(R.string.papers_story_no_date)
    val text =
        remember(story, secrets, date, vehicle, labels) {
            StoryCardText(
                title = scrubStoryExportText(story.title, secrets, labels),
                date = date,
                vehicle = scrubStoryExportText(vehicle, secrets, labels),
                facts =
                    scrubStoryExportText(
                        story.blocks.firstOrNull { it.type == "passport" }?.text.orEmpty(),
                        secrets,
                        labels,
                    ),
                copy =
                    scrubStoryExportText(
                        story.blocks.firstOrNull { it.type == "text" }?.text.orEmpty(),
                        secrets,
                        labels,
                    ),
            )
        }
    val renders by
        key(repository, story.record, text, includeImages, attempt) {
            produceState<Result<List<Bitmap>>?>(initialValue = null) {
                value =
                    try {
                        // Uses the before and after ids of the first "pair" block, or else the
                        // cover. A pair block with both ids null yields an empty list rather than
                        // null, so the cover is not used in that case.
                        val cover =
                            story.blocks.firstOrNull { it.type == "pair" }
                                ?.let { listOfNotNull(it.before, it.after) }
                                ?: listOfNotNull(story.cover)
                        Result.success(
                            renderStoryCards(
                                text,
                                if (includeImages) {
                                    // Photos are read only when the user opted in. A photo that
                                    // throws IOException is dropped and rendering goes on with the
                                    // rest, while other exceptions fail the whole render.
                                    cover.mapNotNull { id ->
                                        try {
                                            repository.readMedia(story.media(id))
                                        } catch (_: IOException) {
                                            null
                                        }
                                    }
                                } else {
                                    emptyList()
                                },
                            ),
                        )
                    } catch (error: CancellationException) {
                        throw error
                    } catch (failure: Exception) {
                        Result.failure(failure)
                    }
            }
        }
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
    ) {
        InUCarCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                PaperSection(R.string.papers_export_title)
                Text(stringResource(R.string.papers_export_body), style = InUCarType.support)
            }
        }
        // The whole row is the toggle target. The Checkbox has no change handler of its own, so a
        // tap anywhere flips includeImages once, with haptic feedback.
        if (story.mediaIds.isNotEmpty()) {
            FlowRow(
                Modifier
                    .fillMaxWidth()
                    .toggleable(includeImages, !pending, role = Role.Checkbox, onValueChange = {
                            on ->
                        haptic.performHapticFeedback(if (on) HapticFeedbackType.ToggleOn else HapticFeedbackType.ToggleOff)
                        includeImages = on
                    }),
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
            ) {
                Checkbox(includeImages, null, enabled = !pending)
                Text(stringResource(R.string.papers_export_with_images))
            }
        }
        if (includeImages) {
            Text(stringResource(R.string.papers_export_images_note))
        }
        InUCarCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                PaperSection(R.string.journal_lab_export_included)
                // The images line is added as null when images are off and then removed by
                // filterNotNull, so the list reflects the current choice.
                listOf(
                    R.string.journal_lab_export_title,
                    R.string.journal_lab_export_date,
                    R.string.journal_lab_export_name,
                    R.string.journal_lab_export_facts,
                ).plus(if (includeImages) R.string.journal_lab_export_images else null).filterNotNull().forEach {
                    Text(stringResource(it), style = InUCarType.support)
                }
            }
        }
        InUCarCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                PaperSection(R.string.journal_lab_export_hidden)
                Text(stringResource(R.string.journal_lab_export_hidden_body), style = InUCarType.support)
            }
        }
        // The 9:16 skeleton reserves card-shaped space, and its polite live region lets
        // accessibility services announce the loading text.
        when (val state = renders) {
            null ->
                InUCarMediaSkeleton(
                    Modifier.fillMaxWidth().aspectRatio(9f / 16f).semantics(
                        mergeDescendants = true,
                    ) { liveRegion = LiveRegionMode.Polite },
                    stringResource(R.string.papers_loading),
                )
            else ->
                if (state.isFailure) {
                    InUCarState(
                        InUCarStateKind.Error,
                        stringResource(R.string.papers_export_error),
                        action = InUCarStateAction(stringResource(R.string.papers_retry)) { attempt++ },
                    )
                } else {
                    val cards = state.getOrThrow()
                    // The first bitmap is labelled as the stories card and every later one as a
                    // post.
                    cards.forEachIndexed { index, card ->
                        val label =
                            stringResource(
                                if (index == 0) R.string.papers_export_stories else R.string.papers_export_post,
                            )
                        Text(label, style = InUCarType.heading)
                        // The content description joins the label and each non-blank scrubbed text
                        // field with ". ", so screen readers hear the card's text.
                        Image(
                            card.asImageBitmap(),
                            listOf(label, text.title, text.date, text.vehicle, text.facts, text.copy)
                                .filter(String::isNotBlank)
                                .joinToString(". "),
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(InUCarRadius.card))
                                .background(InUCarPalette.stage),
                        )
                    }
                    // Each bitmap becomes a writer that sharePapers calls with a target file,
                    // giving one PNG per card in list order.
                    StoryExportButton(R.string.papers_export_error, { pending = it }) {
                        val writers =
                            cards.map<Bitmap, suspend (File) -> Unit> { bitmap ->
                                { file -> writeStoryPng(file, bitmap) }
                            }
                        sharePapers(context, "image/png", "png", writers)
                    }
                }
        }
    }
}

/**
 * Share button that appears only when the context supports paper sharing. It guards against double
 * taps and shows an alert with the given error string if the share throws.
 */
@Composable
private fun StoryExportButton(
    error: Int,
    onPending: (Boolean) -> Unit = {},
    share: suspend () -> Unit,
) {
    val context = LocalContext.current
    // Returning early renders nothing at all, so callers get no button on devices without sharing.
    if (!context.hasPapersSharing()) return
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    var pending by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    InUCarButton(
        stringResource(R.string.journal_lab_open_share),
        {
            // Ignores taps while a share is running, in addition to the button being disabled.
            if (!pending) {
                haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                pending = true
                onPending(true)
                scope.launch {
                    try {
                        share()
                    } catch (_: Exception) {
                        // Any exception from share sets failed, which keeps the alert visible
                        // until it is dismissed.
                        failed = true
                    } finally {
                        // Runs on success and on failure alike, so both the button and the
                        // caller's pending flag are always cleared.
                        pending = false
                        onPending(false)
                    }
                }
            }
        },
        enabled = !pending,
    )
    if (failed) PaperAlert(R.string.journal_lab_open_share, error) { failed = false }
}

/**
 * Previews a vehicle page with a scrubbed name and vehicle line, the story count, and highlight
 * cards. Its scrub labels use the UI language, unlike the Russian labels used for card export.
 */
@Composable
internal fun VehiclePagePreview(
    stories: List<Story>,
    info: VehicleInfo?,
) {
    val scrub = storyScrubLabels()
    val secrets = listOfNotNull(info?.vin, info?.lastVehicleNumber, info?.lastFullVin, info?.plate)
    val name =
        info?.nickname?.takeIf(String::isNotBlank)
            ?: info?.makeAndModel?.takeIf(String::isNotBlank)
            ?: stringResource(R.string.journal_lab_page_vehicle)
    // Joins a non-blank make and model with the year, so "Make Model" and 2015 give "Make Model ·
    // 2015". With neither present it shows the facts placeholder, and with no info it shows the
    // unlinked text.
    val vehicle =
        info?.let {
            listOfNotNull(it.makeAndModel.takeIf(String::isNotBlank), it.year?.toString())
                .joinToString(" · ")
                .ifBlank { stringResource(R.string.journal_lab_vehicle_facts) }
        } ?: stringResource(R.string.journal_lab_vehicle_unlinked)
    val latest = storyHighlights(stories)
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
    ) {
        InUCarCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                PaperSection(R.string.papers_page_kicker)
                // Each field passes its own limit to the scrubber: 80 for the name, 140 for the
                // vehicle line, 90 for titles and 240 for the copy.
                Text(scrubStoryExportText(name, secrets, scrub, 80), style = InUCarType.title)
                Text(scrubStoryExportText(vehicle, secrets, scrub, 140), style = InUCarType.support)
                PaperSection(R.string.papers_page_status)
                Text(stringResource(R.string.papers_page_body))
                Text(stringResource(R.string.papers_page_no_index))
                Text(stringResource(R.string.papers_page_story_count, stories.size))
            }
        }
        InUCarCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                PaperSection(R.string.papers_page_private)
                Text(stringResource(R.string.papers_page_private_body), style = InUCarType.support)
            }
        }
        if (latest.isEmpty()) {
            InUCarState(
                InUCarStateKind.Empty,
                stringResource(R.string.papers_page_no_highlights),
                message = stringResource(R.string.papers_page_no_highlights_help),
            )
        } else {
            PaperSection(R.string.papers_story_highlights)
            latest.forEach { story ->
                InUCarCard(Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                        Text(stringResource(story.kind.label), style = InUCarType.stamp)
                        Text(
                            scrubStoryExportText(story.title, secrets, scrub, 90),
                            style = InUCarType.heading,
                        )
                        val copy =
                            scrubStoryExportText(
                                story.blocks.firstOrNull { it.type == "text" }?.text.orEmpty(),
                                secrets,
                                scrub,
                                240,
                            )
                        // Story copy that is blank after scrubbing is not shown.
                        if (copy.isNotBlank()) Text(copy, style = InUCarType.support)
                        // Joins only the parts that exist, namely date, mileage, price and a photo
                        // marker when a cover is set, with storyDate called in its default
                        // language.
                        Text(
                            listOfNotNull(
                                storyDate(story),
                                story.mileage?.let { storyMileage(it) },
                                story.price?.let { storyRubles(it) },
                                story.cover?.let { stringResource(R.string.journal_lab_with_photo) },
                            ).joinToString(" · "),
                            style = InUCarType.support,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Masks Turkish and Azerbaijani registration document numbers with labels.document first, then
 * passes the result to scrubStoryText with the secrets, labels and limit. The limit defaults to
 * 220 when the caller gives none.
 */
internal fun scrubStoryExportText(
    raw: String,
    secrets: List<String>,
    labels: ScrubLabels,
    limit: Int = 220,
): String {
    val localized =
        localizedRegistrationDocument.replace(raw) { labels.document }
    return scrubStoryText(localized, secrets, labels, limit)
}

/**
 * Copies the current configuration before setting the locale, so the app's own resources keep
 * their locale and only the returned context resolves strings in Russian.
 */
private fun russianStoryExport(context: Context): Context =
    context.createConfigurationContext(
        Configuration(context.resources.configuration).apply { setLocale(AppLanguage.Russian.formatLocale) },
    )

/**
 * Gives the same three labels as the share preview, but resolved in the current UI language.
 */
@Composable
private fun storyScrubLabels(): ScrubLabels =
    ScrubLabels(
        hidden = stringResource(R.string.papers_export_hidden),
        url = stringResource(R.string.papers_export_link_hidden),
        document = stringResource(R.string.papers_export_doc_hidden),
    )

// Turkish and Azerbaijani vehicle registration document numbers.
private val localizedRegistrationDocument =
    Regex(
        pattern = """(?<!\p{L})(?:ruhsat|qeydiyyat\s+şəhadətnaməsi)\s*(?:№|N|No\.?|#|:)?\s*(?:[A-ZƏÇĞİÖŞÜ0-9]{2,4}[\s-]*){1,3}\d{4,10}(?!\d)""",
        option = RegexOption.IGNORE_CASE,
    )
