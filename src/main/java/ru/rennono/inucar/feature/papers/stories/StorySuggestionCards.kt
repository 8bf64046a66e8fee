/*
 * Turns look and service sources into suggested story cards and draws them. storySuggestions gives
 * each source a localized title and a facts line joined with " · ", then merges both lists newest
 * first. StorySuggestionCard shows one suggestion with keep, edit and menu actions.
 * EditStorySuggestion lets the user change the title and add a note before handing both to save.
 * Both the card and the editor use SuggestionCover, which loads the cover attachment from the
 * repository. The caller owns the busy flag and every callback, and busy disables each action
 * button.
 */
package ru.rennono.inucar.feature.papers.stories

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.core.graphics.toColorInt
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.flow.map
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.feature.account.currentAppLanguage
import ru.rennono.inucar.feature.papers.documents.PaperField
import ru.rennono.inucar.feature.papers.documents.PaperSection
import ru.rennono.inucar.feature.papers.documents.documentLine
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarMediaSkeleton
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarThumbnailRow
import ru.rennono.inucar.ui.design.InUCarType

@Composable
internal fun storySuggestions(
    looks: List<LookStorySource>,
    services: List<ServiceStorySource>,
    vehicleName: String,
): List<StorySuggestion> {
    // The language is read once here and reused for every date and ruble amount below.
    val language = currentAppLanguage()
    // If documentLine yields an empty string for the vehicle name, the generic vehicle label is
    // used, so titles never have a blank vehicle slot.
    val vehicle = documentLine(vehicleName, 32).ifEmpty { stringResource(R.string.papers_suggestion_vehicle) }
    val ordinals = stringArrayResource(R.array.papers_suggestion_service_ordinals)
    val workNames = stringArrayResource(R.array.papers_suggestion_service_works)
    // Work keys, indexed in the same order as papers_suggestion_service_works
    val keys = listOf("engineOil", "airFilter", "cabinFilter", "fuelFilter", "brakePads", "brakeFluid", "timingBelt", "sparkPlugs", "transmissionOil", "coolant", "tires", "other")

    val lookSuggestions = looks.map { source ->
        val title = documentLine(source.name, 42).ifEmpty { stringResource(R.string.papers_suggestion_look) }
        val ready = shortDate(language, source.date)
        // The "pair" wording is used only when both the before and after images are present; one
        // image or none counts as a concept.
        val kind = stringResource(if (source.after != null && source.before != null) R.string.papers_suggestion_pair else R.string.papers_suggestion_concept)
        StorySuggestion(
            source = source.source,
            date = source.date,
            title = stringResource(R.string.papers_suggestion_look_title, title, vehicle, ready),
            facts = listOfNotNull(ready, kind, source.sourceName?.takeIf(String::isNotBlank)).joinToString(" · "),
            price = null,
            mileage = null,
            before = source.before,
            after = source.after,
            swatch = source.swatch,
        )
    }

    val serviceSuggestions = services.map { source ->
        val number = ordinals.getOrNull(source.number - 1) ?: stringResource(R.string.papers_suggestion_service_number, source.number)
        // An unknown key gives indexOf -1, and getOrNull(-1) is null, so the key is silently
        // dropped. The note is always appended, even when blank, because the next line filters
        // blanks out.
        val works = source.works.mapNotNull { key -> workNames.getOrNull(keys.indexOf(key)) } + source.note
        val workText = works.filter(String::isNotBlank).joinToString(" · ")
        // With no works and a blank note, the title is just the ordinal, e.g. "First", rather than
        // a template with an empty slot.
        val title = if (workText.isEmpty()) number else stringResource(R.string.papers_suggestion_service_title, number, workText)
        val mileage = source.mileage?.let { storyMileage(it) }
        // Null entries are skipped, so missing mileage, an empty work list, a blank place or a
        // cost of zero or less leave no empty " · " gaps.
        val facts = listOfNotNull(
            shortDate(language, source.date),
            mileage,
            workText.ifEmpty { null },
            source.place.ifBlank { null },
            source.cost?.takeIf { it > 0 }?.let(language::rubles),
        ).joinToString(" · ")
        // The arguments are positional: cost and mileage fill price and mileage, and before and
        // after are null because service suggestions carry no images.
        StorySuggestion(source.source, source.date, documentLine(title, 90), facts, source.cost, source.mileage, null, null)
    }

    // sortedByDescending is stable, so on equal dates look suggestions stay ahead of service ones.
    return (lookSuggestions + serviceSuggestions).sortedByDescending { it.date }
}

/**
 * The instant is converted in the device's current zone, so an entry near midnight UTC can show a
 * different day on devices in different zones.
 */
private fun shortDate(language: AppLanguage, instant: Instant): String =
    language.dayMonth(instant.atZone(ZoneId.systemDefault()).toLocalDate())

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun StorySuggestionCard(
    suggestion: StorySuggestion,
    repository: StoriesRepository,
    busy: Boolean,
    keep: () -> Unit,
    edit: () -> Unit,
    dismiss: () -> Unit,
) {
    // Menu open state lives only in this composition, so it resets when the card leaves the
    // composition.
    val menu = remember { mutableStateOf(false) }
    InUCarCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            // SERVICE kind is checked first, so a service suggestion always gets the "from
            // service" badge whatever its images are.
            val ready = if (suggestion.source.kind == SuggestionKind.SERVICE) R.string.papers_suggestion_from_service else if (suggestion.before != null && suggestion.after != null) R.string.papers_suggestion_ready_pair else R.string.papers_suggestion_ready_concept
            // A card with a cover uses the thumbnail row; one without a cover falls back to plain
            // stacked text with the same badge, title and facts.
            if (suggestion.cover != null) {
                InUCarThumbnailRow(
                    thumbnail = { SuggestionCover(suggestion, repository, Modifier.fillMaxSize(), null) },
                    title = suggestion.title,
                    subtitle = suggestion.facts,
                    badge = stringResource(ready),
                )
            } else {
                Text(stringResource(ready), style = InUCarType.stamp, color = InUCarPalette.gold)
                Text(suggestion.title, style = InUCarType.heading)
                Text(suggestion.facts, style = InUCarType.support, color = InUCarPalette.secondaryText)
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                InUCarButton(stringResource(R.string.papers_keep), keep, enabled = !busy)
                InUCarButton(stringResource(R.string.papers_suggestion_edit), edit, enabled = !busy, style = InUCarButtonStyle.Text)
                Box {
                    InUCarButton(stringResource(R.string.papers_suggestion_menu), { menu.value = true }, enabled = !busy, style = InUCarButtonStyle.Text)
                    DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                        DropdownMenuItem(
                            text = { } ,
                            onClick = { menu.value = false; dismiss() },
                        )
                    }
                }
            }
        }
    }
}

@Composable
internal fun EditStorySuggestion(
    suggestion: StorySuggestion,
    repository: StoriesRepository,
    busy: Boolean,
    save: (String, String) -> Unit,
) {
    // remember has no key, so the field starts from the first suggestion's title, and a later
    // change to suggestion does not reset what the user typed.
    val title = remember { mutableStateOf(suggestion.title) }
    val note = remember { mutableStateOf("") }
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
    ) {
        PaperSection(R.string.papers_story_new)
        SuggestionCover(suggestion, repository, Modifier.fillMaxWidth().aspectRatio(1.6f).clip(RoundedCornerShape(InUCarRadius.card)), stringResource(R.string.papers_suggestion_cover))
        PaperSection(R.string.papers_suggestion_edit)
        // Input is cut at 180 characters as typed, so extra pasted text is dropped rather than
        // rejected.
        PaperField(R.string.papers_suggestion_title, title.value, { title.value = it.take(180) })
        // The note is capped the same way at 2,000 characters.
        PaperField(R.string.papers_suggestion_note, note.value, { note.value = it.take(2_000) }, multiLine = true)
        Text(stringResource(R.string.papers_story_truth))
        // save receives the raw field values, and trimming or blank checks are left to the caller.
        InUCarButton(stringResource(R.string.papers_suggestion_save), { save(title.value, note.value) }, enabled = !busy)
    }
}

@Composable
private fun SuggestionCover(
    suggestion: StorySuggestion,
    repository: StoriesRepository,
    modifier: Modifier,
    description: String?,
) {
    // Without a cover id nothing is drawn, not even the skeleton.
    val id = suggestion.cover ?: return
    // Each emission is wrapped in Result, so the initial null can stand for "still loading" apart
    // from any loaded value. Keying remember on repository and id keeps recomposition from
    // creating a new flow.
    val file = remember(repository, id) { repository.attachment(id).map { Result.success(it) } }.collectAsStateWithLifecycle(null)
    val value = file.value
    // The skeleton shows until the first emission arrives, then the image takes over.
    if (value == null) InUCarMediaSkeleton(modifier) else {
        // toColorInt throws on a string it can't parse, e.g. "blue-ish". runCatching turns that
        // into null, which then falls back to the stage colour.
        val color = suggestion.swatch?.let { runCatching { Color(it.toColorInt()) }.getOrNull() } ?: InUCarPalette.stage
        // The swatch colour paints behind the image, so it fills the area while the image loads or
        // if it fails. Crop fills the frame, cutting off edges rather than letterboxing.
        AsyncImage(value.getOrNull(), description, modifier = modifier.background(color), contentScale = ContentScale.Crop)
    }
}
