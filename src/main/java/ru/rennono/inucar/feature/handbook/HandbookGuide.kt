/*
 * Loads the guide book, article catalogue and paint records from HandbookReferenceStore on the IO
 * dispatcher, and renders the guide as lazy reading pages. Those pages are an index with search, a
 * chapter screen with a step checklist, a fallback for an unreadable guide, and a list of every
 * contact. Chapter choice flows out through onChapter; the host decides what to show next. Every
 * tap goes through guideHapticAction, and dialer or browser launches go through openGuideIntent,
 * which shows a toast instead of crashing when no app can handle them. Step progress lives in the
 * GuideProgress view model, and the text shown passes through a translate function supplied by the
 * caller.
 */
package ru.rennono.inucar.feature.handbook

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Phone
import com.composables.icons.lucide.Search
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

/** Reads the guide book in force. */
internal suspend fun HandbookReferenceStore.loadGuide(): GuideLoad =
    withContext(Dispatchers.IO) { readGuideBook { current(HandbookReferenceStore.GUIDE) } }

/** Reads the article catalogue in force; null when it is unreadable. */
internal suspend fun HandbookReferenceStore.loadArticles(): ArticleCatalog? =
    withContext(Dispatchers.IO) {
        // When no catalogue record is in force, the safe call skips parsing, so null is handed
        // through.
        readHandbookAsset { current(HandbookReferenceStore.ARTICLES)?.let(HandbookData::articles) }
    }

/** Reads every paint part in force; Unavailable when none has a record. */
internal suspend fun HandbookReferenceStore.loadPaint(): PaintLoad =
    withContext(Dispatchers.IO) {
        // Names get a ".json" suffix for paintRecords, and the lookup strips it again, so current
        // is asked for the bare name. For example, "x" becomes "x.json" and then current("x").
        val records = HandbookData.paintRecords(HandbookReferenceStore.paintNames.map { "$it.json" }) { name ->
            current(name.removeSuffix(".json"))
        }
        // Only a fully empty result counts as unavailable; if only some parts have records, the
        // load is still Ready with those records.
        if (records.isEmpty()) PaintLoad.Unavailable else PaintLoad.Ready(records)
    }

/** A click that first gives a light haptic tick. */
@Composable
fun guideHapticAction(onClick: () -> Unit): () -> Unit {
    val haptics = LocalHapticFeedback.current
    // Remembered on the haptics and the action, so a caller passing a new lambda on each
    // recomposition also gets a new wrapper. The tick always comes before the action runs.
    return remember(haptics, onClick) {
        {
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            onClick()
        }
    }
}

/**
 * Decorative only, because the button beside it carries the label. By default it is tinted with
 * the surrounding content color, so inside a button it matches that button's text.
 */
@Composable
fun GuidePhoneIcon(tint: Color = LocalContentColor.current) {
    Icon(Lucide.Phone, contentDescription = null, tint = tint)
}

/** A plain state line inside a handbook list. */
@Composable
fun HandbookState(message: String) {
    // The empty-state style is used for any neutral message, such as the no-matches line.
    InUCarState(InUCarStateKind.Empty, message)
}

/** A plain error line inside a handbook list. */
@Composable
fun HandbookMessage(message: String) {
    Text(message, style = InUCarType.support, color = InUCarPalette.danger)
}

/**
 * A one-line, full-width search field whose text is owned by the caller through value and
 * onChange.
 */
@Composable
fun HandbookSearchField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    enabled: Boolean = true,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        singleLine = true,
        leadingIcon = { Icon(Lucide.Search, contentDescription = null) },
        placeholder = { Text(placeholder) },
    )
}

/**
 * The new-task flag lets the launch work from a non-activity context. Only a missing handler is
 * caught, and it turns into a short toast showing the failure string.
 */
private fun Context.openGuideIntent(intent: Intent, failure: Int) {
    try {
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(this, failure, Toast.LENGTH_SHORT).show()
    }
}

/**
 * A contact shows its title, its scope, a dial button when it has a dial number, and a site button
 * labelled with the host of its URL.
 */
@Composable
private fun GuideContactRow(contact: GuideContact, translate: (String) -> String) {
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
        Text(translate(contact.title), style = InUCarType.heading)
        Text(translate(contact.scope), style = InUCarType.support, color = InUCarPalette.secondaryText)
        Row(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            contact.dialNumber?.let { number ->
                InUCarButton(
                    contact.phone,
                    guideHapticAction {
                        // The button label shows contact.phone, while the dialer gets dialNumber.
                        // ACTION_DIAL only fills in the number; it does not place the call.
                        context.openGuideIntent(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")), R.string.handbook_contact_dialer_unavailable)
                    },
                    // Weighted, so it takes only what the site button leaves.
                    modifier = Modifier.weight(1f),
                    style = InUCarButtonStyle.Secondary,
                    icon = { GuidePhoneIcon() },
                )
            }
            // When the URL has no host, the label falls back to an empty string.
            InUCarButton(
                Uri.parse(contact.siteURL).host.orEmpty(),
                guideHapticAction {
                    context.openGuideIntent(Intent(Intent.ACTION_VIEW, Uri.parse(contact.siteURL)), R.string.handbook_browser_unavailable)
                },
                style = InUCarButtonStyle.Text,
            )
        }
    }
}

@Composable
private fun GuideBullets(bullets: List<GuideBullet>, translate: (String) -> String) {
    // A "yes" bullet gets a check mark and the success color; any other kind gets a cross and the
    // danger color.
    bullets.forEach { bullet ->
        Text(
            (if (bullet.kind == GuideBullet.Kind.yes) "✓ " else "✗ ") + translate(bullet.text),
            color = if (bullet.kind == GuideBullet.Kind.yes) InUCarPalette.success else InUCarPalette.danger,
            style = InUCarType.body,
        )
    }
}

@Composable
private fun GuidePlateView(plate: GuidePlate, translate: (String) -> String) {
    // One figures block is shared by both layouts, so a row and a column show the same value,
    // label and optional note.
    val figures: @Composable () -> Unit = {
        plate.figures.forEach { figure ->
            Column {
                Text(translate(figure.value), style = InUCarType.dataMedium, color = InUCarPalette.gold)
                Text(translate(figure.label), style = InUCarType.support)
                figure.note?.let { Text(translate(it), style = InUCarType.caption, color = InUCarPalette.secondaryText) }
            }
        }
    }
    // Only the row layout lays the figures out side by side; any other layout stacks them.
    if (plate.guideLayout(translate) == GuidePlate.Layout.row) {
        Row(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.l)) { figures() }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) { figures() }
    }
}

/** The guide's contents: search, the hero chapter, the europrotocol chapter, groups and shelves. */
@Composable
fun GuideIndex(
    book: GuideBook,
    articleCount: Int,
    showRussianMaterials: Boolean,
    translate: (String) -> String,
    onChapter: (GuideChapter) -> Unit,
    onArticles: () -> Unit,
    onLinks: () -> Unit,
    onOpenDocuments: (() -> Unit)?,
) {
    // Saveable, so the typed query survives configuration changes.
    var query by rememberSaveable { mutableStateOf("") }
    // Built from string resources on every composition. It is used both as a key for the contents
    // and as the title handed to guideTitle.
    val copy = GuideContentsCopy(
        flatTire = stringResource(R.string.handbook_b_flat_tire),
        accident = stringResource(R.string.europrotocol_title),
        documents = stringResource(R.string.papers_registration),
        insurance = stringResource(R.string.papers_policy),
        warningTriangle = stringResource(R.string.europrotocol_road),
    )
    // The first configured locale, or the root locale when there is none.
    val locale = LocalConfiguration.current.locales[0] ?: Locale.ROOT
    // The contents are recomputed only when a key changes. translate is not a key, and
    // onOpenDocuments counts only as present or absent.
    val contents = remember(book, query, showRussianMaterials, onOpenDocuments != null, copy, locale) {
        guideContents(book, query, showRussianMaterials, onOpenDocuments != null, copy, locale, translate)
    }
    val chapterRow: @Composable (GuideChapter) -> Unit = { chapter ->
        Column(
            Modifier.fillMaxWidth().clickable(onClick = guideHapticAction { onChapter(chapter) }),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xxs),
        ) {
            Text(translate(chapter.guideTitle(copy.flatTire)), style = InUCarType.heading)
            Text(translate(chapter.lead), style = InUCarType.support, color = InUCarPalette.secondaryText)
        }
    }
    HandbookReadingPage {
        item {
            HandbookSearchField(query, { query = it }, stringResource(R.string.handbook_paint_search_field))
        }
        // The hero and europrotocol chapters each get a card of their own, and only when the
        // contents have them.
        contents.hero?.let { hero -> item { InUCarCard(Modifier.fillMaxWidth()) { chapterRow(hero) } } }
        contents.europrotocol?.let { review -> item { InUCarCard(Modifier.fillMaxWidth()) { chapterRow(review) } } }
        (listOfNotNull(contents.roadGroup) + contents.otherGroups).forEach { group ->
            item { HandbookHeading(translate(group.name)) }
            // The key joins the group name and the chapter id, so one chapter listed in two groups
            // still has unique lazy-list keys.
            items(group.chapters, key = { "${group.name}/${it.id}" }) { chapterRow(it) }
        }
        if (contents.noMatches) item { HandbookState(stringResource(R.string.handbook_b_no_matches)) }
        // The documents button needs both the contents flag and a callback.
        if (contents.showDocuments && onOpenDocuments != null) {
            item {
                InUCarButton(stringResource(R.string.papers_registration_spoken), guideHapticAction(onOpenDocuments), style = InUCarButtonStyle.Secondary)
            }
        }
        if (contents.showFooter) {
            // The articles button needs Russian materials plus at least one article, and its label
            // is the toolbar text followed by the plural count.
            if (showRussianMaterials && articleCount > 0) {
                item {
                    InUCarButton(
                        stringResource(R.string.handbook_articles_toolbar) + " · " + handbookQuantity(R.plurals.handbook_articles_count, articleCount),
                        guideHapticAction(onArticles),
                        style = InUCarButtonStyle.Secondary,
                    )
                }
            }
            if (showRussianMaterials) {
                item { InUCarButton(stringResource(R.string.handbook_links_toolbar), guideHapticAction(onLinks), style = InUCarButtonStyle.Text) }
            }
        }
    }
}

/** One chapter: lead, steps as a checklist, sections, contacts and the europrotocol action. */
@Composable
fun GuideChapterScreen(chapter: GuideChapter, checkedAt: String, translate: (String) -> String) {
    val context = LocalContext.current
    // Resolved from the nearest ViewModel owner, so the marks outlive recomposition.
    val progress: GuideProgress = viewModel()
    // Remembered per chapter id, so switching chapters subscribes to that chapter's marks.
    val marks by remember(chapter.id) { progress.marks(chapter.id) }.collectAsState()
    val euroAction = LocalAccidentEuroprotocolAction.current
    HandbookReadingPage {
        item { HandbookSupporting(translate(chapter.lead)) }
        chapter.intro?.let { intro -> item { Text(translate(intro), style = InUCarType.body) } }
        if (chapter.emergencyCall) {
            item {
                InUCarButton(
                    stringResource(R.string.europrotocol_dial),
                    guideHapticAction {
                        context.openGuideIntent(Intent(Intent.ACTION_DIAL, Uri.parse("tel:112")), R.string.handbook_dialer_unavailable)
                    },
                    style = InUCarButtonStyle.Danger,
                    icon = { GuidePhoneIcon() },
                )
            }
        }
        // The europrotocol button appears only where a surrounding composition provides the
        // action.
        euroAction?.let { action ->
            item { InUCarButton(stringResource(R.string.europrotocol_title), guideHapticAction(action)) }
        }
        chapter.steps.forEachIndexed { index, step ->
            item(key = "step-$index") {
                val done = index in marks.toSet()
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                    // toggleGuideStep gets the current marks, the step index and the new checked
                    // value. Its result is saved whole through saveMarks.
                    Checkbox(done, { checked -> progress.saveMarks(chapter.id, toggleGuideStep(marks.toSet(), index, checked)) })
                    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
                        Text(translate(step.title), style = InUCarType.heading)
                        Text(translate(step.text), style = InUCarType.body)
                        step.plate?.let { GuidePlateView(it, translate) }
                        GuideBullets(step.bullets, translate)
                    }
                }
            }
        }
        chapter.sections.forEach { section ->
            item {
                Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                    HandbookHeading(translate(section.title))
                    section.paragraphs.forEach { Text(translate(it), style = InUCarType.body) }
                    section.plate?.let { GuidePlateView(it, translate) }
                    GuideBullets(section.bullets, translate)
                }
            }
        }
        if (chapter.contacts.isNotEmpty()) {
            // Each contact is keyed by its id and has a separator drawn above it.
            items(chapter.contacts, key = { it.id }) { contact ->
                HorizontalDivider(color = InUCarPalette.separator)
                GuideContactRow(contact, translate)
            }
        }
        // A date set on the chapter wins over the book-wide checkedAt and is shown without
        // translation.
        item { Text(chapter.checkedAt ?: checkedAt, style = InUCarType.caption, color = InUCarPalette.tertiaryText) }
    }
}

/** When the guide can't be read: the emergency number stays one tap away. */
@Composable
fun GuideEmergencyFallback(retry: () -> Unit) {
    val context = LocalContext.current
    // The fallback uses no guide data, so the retry action and the 112 dialer still work when the
    // book cannot be read.
    HandbookReadingPage {
        item {
            InUCarState(
                InUCarStateKind.Error,
                stringResource(R.string.handbook_unavailable),
                action = InUCarStateAction(stringResource(R.string.papers_retry), retry),
            )
        }
        item {
            InUCarButton(
                stringResource(R.string.europrotocol_dial),
                guideHapticAction {
                    context.openGuideIntent(Intent(Intent.ACTION_DIAL, Uri.parse("tel:112")), R.string.handbook_dialer_unavailable)
                },
                style = InUCarButtonStyle.Danger,
                icon = { GuidePhoneIcon() },
            )
        }
    }
}

/** Every contact of the guide, with its phone and site. */
@Composable
fun GuideLinksScreen() {
    val context = LocalContext.current
    val store = remember(context) { HandbookReferenceStore.shared(context) }
    // The load starts as Loading. Each store revision reloads the guide, and collection stops when
    // the screen leaves composition or the store changes.
    val load by produceState<GuideLoad>(GuideLoad.Loading, store) {
        store.revision.collect { value = store.loadGuide() }
    }
    // Contacts come only from a Ready load; any other load gives an empty list. Duplicates by site
    // URL keep the first one, which also keeps the URL keys below unique.
    val contacts = (load as? GuideLoad.Ready)?.book?.chapters.orEmpty().flatMap { it.contacts }.distinctBy { it.siteURL }
    HandbookReadingPage {
        item { HandbookSupporting(stringResource(R.string.handbook_links_intro)) }
        // The identity translator shows contact text exactly as stored.
        items(contacts, key = { it.siteURL }) { contact -> GuideContactRow(contact) { it } }
    }
}
