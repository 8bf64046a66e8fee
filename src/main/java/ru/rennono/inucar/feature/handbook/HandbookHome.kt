/*
 * Compose screens for a driver handbook: every public screen entry point passes a start route to
 * HandbookNavigation, which keeps a saveable stack of string routes and shows the page for its
 * last entry. The stack is first trimmed by visibleHandbookPath, and guide, articles and paint
 * data are reloaded from the shared HandbookReferenceStore on each value of its revision flow.
 * Back pops the stack through handbookBackPath, or calls the host's onBack when that returns null.
 * The remaining functions are shared page pieces, Russian plural formatting, asset cover images,
 * opening https links in a Custom Tab and pre-filling the dialer, with toast fallbacks.
 */
package ru.rennono.inucar.feature.handbook

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.annotation.DrawableRes
import androidx.annotation.PluralsRes
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.IOException
import java.util.Locale
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.LocalAccountRecords
import ru.rennono.inucar.ui.LocalFrameScope
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.InUCarWarmCanvas
import ru.rennono.inucar.ui.wiring.AccountWiring

/**
 * Provided only around a chapter page, with the result of europrotocolAction; the default null
 * means the page has no europrotocol action.
 */
val LocalAccidentEuroprotocolAction =
    compositionLocalOf<(() -> Unit)?> { null }

/**
 * Content padding of every HandbookReadingPage list: page inset at the sides, medium at the top,
 * extra large at the bottom.
 */
val HandbookPadding =
    PaddingValues(
        start = InUCarSpacing.pageInset,
        top = InUCarSpacing.m,
        end = InUCarSpacing.pageInset,
        bottom = InUCarSpacing.xxl,
    )

/**
 * Shorthand that starts at the guide with Russian materials shown and no europrotocol or documents
 * actions.
 */
@Composable
fun HandbookHome(
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
) {
    HandbookHome(
        modifier = modifier,
        showRussianMaterials = true,
        onBack = onBack,
    )
}

@Composable
fun HandbookHome(
    modifier: Modifier = Modifier,
    showRussianMaterials: Boolean,
    onBack: () -> Unit,
    onOpenEuroprotocol: (() -> Unit)? = null,
    onOpenDocuments: (() -> Unit)? = null,
) {
    // A null onOpenEuroprotocol makes the europrotocol chapter open as an ordinary chapter route,
    // and a null onOpenDocuments is passed to GuideIndex as is.
    HandbookNavigation(
        modifier = modifier,
        start = "guide",
        onBack = onBack,
        onOpenEuroprotocol = onOpenEuroprotocol,
        showRussianMaterials = showRussianMaterials,
        onOpenDocuments = onOpenDocuments,
    )
}

@Composable
fun PaintCodeScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
) {
    // Without a vehicle the manual-paint page is never shown, because its branch needs both a
    // vehicle and its paint; hiding Russian materials does not affect paint routes.
    HandbookNavigation(
        modifier = modifier,
        start = "paint",
        onBack = onBack,
        showRussianMaterials = false,
    )
}

@Composable
fun PaintCodeScreen(
    vehicleId: String,
    vehicleMake: String,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
) {
    val records = LocalAccountRecords.current
    // Смена аккаунта пересоздаёт экран вместе с выбранной краской.
    key(records?.accountId, records != null) {
        HandbookNavigation(
            modifier = modifier,
            start = "paint",
            onBack = onBack,
            vehicle = PaintVehicle(vehicleId, vehicleMake),
            showRussianMaterials = false,
        )
    }
}

@Composable
fun DriverGuideScreen(
    modifier: Modifier = Modifier,
    onOpenEuroprotocol: (() -> Unit)? = null,
    showRussianMaterials: Boolean = true,
    onBack: () -> Unit,
) {
    // Same as HandbookHome but without a documents action, with Russian materials shown by
    // default.
    HandbookNavigation(
        modifier = modifier,
        start = "guide",
        onBack = onBack,
        onOpenEuroprotocol = onOpenEuroprotocol,
        showRussianMaterials = showRussianMaterials,
    )
}

@Composable
fun EuroprotocolGuideChapter(
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
) {
    val scope = LocalFrameScope.current
    // Without a frame scope the chapter is always shown; otherwise AccountWiring.contentPolicy
    // decides.
    if (scope?.let { AccountWiring.contentPolicy(it) } ?: true) {
        // The chapter route itself is the root, and visibleHandbookPath never trims the root.
        HandbookNavigation(modifier, "chapter/evroprotokol", onBack)
    } else {
        // Контент недоступен по политике аккаунта: сразу уходим назад.
        LaunchedEffect(Unit) { onBack() }
    }
}

// Путь всегда начинается со стартового экрана. Без российских материалов
// хвост обрезается на статьях, ссылках и российских главах.
fun visibleHandbookPath(
    path: List<String>,
    start: String,
    showRussianMaterials: Boolean,
): List<String> {
    // Example with start "guide": ["home", "guide", "chapter/a"] becomes ["guide", "chapter/a"],
    // the dropWhile removing the repeated start; ["paint", "paint/1"] or an empty path becomes
    // just ["guide"].
    val rooted =
        when {
            path.firstOrNull() == start -> path
            path.firstOrNull() == "home" && start == "guide" ->
                listOf(start) + path.drop(1).dropWhile { it == start }
            else -> listOf(start)
        }
    if (showRussianMaterials) return rooted
    // Everything after the first hidden route goes too: ["guide", "chapter/a", "articles",
    // "chapter/b"] becomes ["guide", "chapter/a"], even if chapter/b is allowed; chapters are
    // checked against russianGuideChapters.
    return listOf(start) +
        rooted.drop(1).takeWhile { route ->
            !(
                route == "articles" ||
                    route == "links" ||
                    (route.startsWith("chapter/") && russianGuideChapters.contains(route.removePrefix("chapter/")))
                )
        }
}

// Глава «ДТП» получает переход к европротоколу, только если он есть в видимой книге.
fun GuideChapter.europrotocolAction(
    visibleBook: GuideBook,
    onOpenEuroprotocol: (() -> Unit)?,
): (() -> Unit)? {
    // If the visible book has no evroprotokol chapter, the accident chapter gets no action even
    // when a handler is given.
    if (onOpenEuroprotocol != null && id == "dtp" && visibleBook.chapters.any { it.id == "evroprotokol" }) {
        return onOpenEuroprotocol
    }
    return null
}

fun GuideChapter.openFromGuideIndex(
    onOpenEuroprotocol: (() -> Unit)?,
    onOpenChapter: (GuideChapter) -> Unit,
) {
    // The europrotocol chapter goes to the external handler instead of pushing a route; every
    // other chapter, or this one without a handler, goes through onOpenChapter.
    if (id == "evroprotokol" && onOpenEuroprotocol != null) {
        onOpenEuroprotocol()
        return
    }
    onOpenChapter(this)
}

@Composable
private fun HandbookNavigation(
    modifier: Modifier,
    start: String,
    onBack: () -> Unit,
    vehicle: PaintVehicle? = null,
    onOpenEuroprotocol: (() -> Unit)? = null,
    showRussianMaterials: Boolean = true,
    onOpenDocuments: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // One store for the context; its revision flow drives all three loaders below.
    val store = remember(context) { HandbookReferenceStore.shared(context) }
    // Articles count as loading from the start, except on the paint screen, where they are never
    // loaded.
    var articlesLoading by remember(store, start) { mutableStateOf(start != "paint") }
    // Retry counter: raising it from the emergency fallback restarts the guide producer, which
    // shows Loading again and reloads.
    var guideReload by remember(store, start) { mutableStateOf(0) }
    val guideLoad by
        produceState<GuideLoad>(GuideLoad.Loading, store, start, guideReload) {
            if (start == "paint") return@produceState
            value = GuideLoad.Loading
            store.revision.collect {
                value = store.loadGuide()
            }
        }
    val articles by
        produceState<ArticleCatalog?>(null, store, start) {
            if (start == "paint") return@produceState
            store.revision.collect {
                value = store.loadArticles()
                articlesLoading = false
            }
        }
    // Each change of start, vehicle id or navigation slot starts a fresh stack [start]; every
    // update assigns a new ArrayList instead of mutating, so the state change is seen and the list
    // can be saved.
    var path by rememberSaveable(start, vehicle?.id, LocalGuideNavigationSlot.current) { mutableStateOf(arrayListOf(start)) }
    val visiblePath = visibleHandbookPath(path, start, showRussianMaterials)
    // The visible path always begins with start, so last() always has an element.
    val current = visiblePath.last()
    // Keeps remembered UI state, such as scroll position, per route string.
    val pages = rememberSaveableStateHolder()
    // When trimming changed the stack, for example Russian materials turned off while on articles,
    // the removed routes lose their saved state and the stored stack becomes the trimmed one; once
    // both are equal nothing more happens.
    LaunchedEffect(path, visiblePath) {
        if (path != visiblePath) {
            (path - visiblePath.toSet()).forEach { pages.removeState(it) }
            path = ArrayList(visiblePath)
        }
    }
    val back = {
        val backPath = handbookBackPath(visiblePath)
        if (backPath == null) {
            onBack()
        } else {
            // The page being left forgets its state, so opening it again starts fresh.
            pages.removeState(current)
            path = ArrayList(backPath)
        }
    }
    // System back takes the same path as the toolbar arrow.
    BackHandler(onBack = back)

    fun open(route: String) {
        // A tap on the route already shown pushes no duplicate; the route is added to the visible
        // path, so trimmed routes are not revived.
        if (route != current) path = ArrayList(visiblePath + route)
    }

    // Paint data is loaded only while a paint route is on the stack.
    val needsPaint = "paint" in visiblePath
    val paint by
        produceState<PaintLoad>(PaintLoad.Loading, store, needsPaint) {
            if (!needsPaint) return@produceState
            store.revision.collect {
                value = store.loadPaint()
            }
        }
    // Empty while paint is loading or not ready.
    val paintRecords = (paint as? PaintLoad.Ready)?.records.orEmpty()
    val vehiclePaint = vehicle?.let { rememberVehiclePaint(it) }
    val book = (guideLoad as? GuideLoad.Ready)?.book
    // Filtering is redone only when the flag or the loaded book changes.
    val visibleBook = remember(showRussianMaterials, book) { book?.visible(showRussianMaterials) }
    // Routes are matched as "chapter/<id>" and "paint/<id>"; an unknown id gives null.
    val chapter = visibleBook?.chapters?.firstOrNull { current == "chapter/${it.id}" }
    val record = paintRecords.firstOrNull { current == "paint/${it.id}" }
    val translate: (String) -> String =
        if (start == "paint") {
            remember { { text: String -> text } }
        } else {
            rememberGuideTranslations()
        }
    // Chapters with step pages get their own translated title before the generic chapter title;
    // "paint" and any unknown route fall to the paint title.
    val title =
        when {
            chapter != null && chapter.usesGuideStepPages ->
                translate(chapter.guideTitle(stringResource(R.string.handbook_b_flat_tire)))
            current == "guide" -> stringResource(R.string.handbook_chapter_toolbar)
            current.startsWith("chapter/") -> stringResource(R.string.handbook_chapter_toolbar)
            current == "links" -> stringResource(R.string.handbook_links_toolbar)
            current == "articles" -> stringResource(R.string.handbook_articles_toolbar)
            current == "manual-paint" -> stringResource(R.string.handbook_paint_manual_title)
            record != null -> paintTitle(record.manufacturer, record.code)
            else -> stringResource(R.string.handbook_paint_title)
        }

    InUCarWarmCanvas(modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            HandbookToolbar(title, back)
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                // Each route has its own saved state, keyed by the route string.
                pages.SaveableStateProvider(current) {
                    when {
                        // Order matters: while the guide loads, guide and chapter routes show a
                        // spinner. A chapter route that is missing from a loaded book falls
                        // through every branch to HandbookUnavailable.
                        guideLoad == GuideLoad.Loading && (current == "guide" || current.startsWith("chapter/")) ->
                            HandbookLoading()
                        current == "guide" && book != null ->
                            GuideIndex(
                                book,
                                articles?.articles?.size ?: 0,
                                showRussianMaterials,
                                translate,
                                { selectedChapter ->
                                    selectedChapter.openFromGuideIndex(onOpenEuroprotocol) {
                                        open("chapter/${it.id}")
                                    }
                                },
                                { open("articles") },
                                { open("links") },
                                onOpenDocuments,
                            )
                        // visibleBook is not null here, because chapter was found in it.
                        chapter != null ->
                            CompositionLocalProvider(
                                LocalAccidentEuroprotocolAction provides
                                    chapter.europrotocolAction(visibleBook!!, onOpenEuroprotocol),
                            ) {
                                GuideChapterScreen(chapter, visibleBook.checkedAt, translate)
                            }
                        // Reached only when the guide failed to load; retrying raises guideReload.
                        guideLoad == GuideLoad.Unavailable &&
                            (current == "guide" || current.startsWith("chapter/")) ->
                            GuideEmergencyFallback({ guideReload += 1 })
                        current == "links" -> GuideLinksScreen()
                        current == "articles" ->
                            if (articlesLoading) {
                                // Placeholder of three blank 72 dp rows until the first articles
                                // load.
                                HandbookReadingPage {
                                    items(3) {
                                        Box(
                                            Modifier
                                                .fillMaxWidth()
                                                .height(72.dp)
                                                .background(MaterialTheme.colorScheme.surfaceVariant),
                                        )
                                    }
                                }
                            } else {
                                ArticlesScreen(articles)
                            }
                        current == "paint" ->
                            PaintCatalogueScreen(
                                paint,
                                vehicle,
                                vehiclePaint,
                                { open("paint/${it.id}") },
                                { open("manual-paint") },
                            )
                        // Without a vehicle or its paint the manual page falls through to
                        // HandbookUnavailable.
                        current == "manual-paint" && vehicle != null && vehiclePaint != null ->
                            ManualPaintScreen(vehiclePaint, vehicle, back)
                        record != null -> PaintRecordScreen(record, vehiclePaint)
                        // A paint record route shows a spinner while paint loads; if loaded but
                        // the id is unknown, it ends at HandbookUnavailable.
                        paint == PaintLoad.Loading && current.startsWith("paint/") -> HandbookLoading()
                        else -> HandbookUnavailable()
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HandbookToolbar(
    title: String,
    back: () -> Unit,
) {
    val density = LocalDensity.current
    // Высота панели вмещает две строки заголовка.
    val titleHeight = with(density) { InUCarType.heading.lineHeight.toDp() } * 2
    val height = maxOf(TopAppBarDefaults.TopAppBarExpandedHeight, titleHeight + InUCarSpacing.m)
    CenterAlignedTopAppBar(
        title = {
            Text(
                title,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = InUCarType.heading,
            )
        },
        navigationIcon = {
            IconButton(
                onClick = guideHapticAction(back),
                modifier = Modifier.testTag("inucar-pamyatka-back"),
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
        },
        expandedHeight = height,
        windowInsets = WindowInsets(0, 0, 0, 0),
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
    )
}

// Количественные строки всегда склоняются по-русски.
@Composable
fun handbookQuantity(
    @PluralsRes id: Int,
    quantity: Int,
): String {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // A copy of the current configuration with a Russian locale, rebuilt only when the context or
    // configuration changes.
    val resources =
        remember(context, configuration) {
            val russian = Configuration(configuration)
            russian.setLocale(Locale.forLanguageTag("ru"))
            context.createConfigurationContext(russian).resources
        }
    // Quantity is passed twice: once to pick the plural form and once to fill the number in the
    // text, so 3 takes the Russian "few" form.
    return resources.getQuantityString(id, quantity, quantity)
}

@Composable
fun handbookColumns(): GridCells =
    if (LocalDensity.current.fontScale >= 1.4f) {
        GridCells.Fixed(1)
    } else {
        GridCells.Adaptive(330.dp)
    }

@Composable
fun HandbookReadingPage(
    state: LazyListState = rememberLazyListState(),
    modifier: Modifier = Modifier,
    content: LazyListScope.() -> Unit,
) {
    // widthIn comes before fillMaxWidth, so the list fills the width only up to the content
    // maximum.
    LazyColumn(
        modifier = modifier.widthIn(max = InUCarLayout.contentMaxWidth).fillMaxWidth(),
        state = state,
        contentPadding = HandbookPadding,
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xl),
        content = content,
    )
}

// Подстановка переводов для текстов гайда: исходная строка → строка ресурсов.
@Composable
private fun rememberGuideTranslations(): (String) -> String {
    val resources = LocalContext.current.resources
    val configuration = LocalConfiguration.current
    return remember(resources, configuration) {
        // The two arrays are paired by index; zip stops at the shorter one, and when a source
        // string repeats, the last pair wins.
        val sources = resources.getStringArray(R.array.handbook_b_content_sources)
        val targets = resources.getStringArray(R.array.handbook_b_content)
        val translations = sources.zip(targets).toMap()
        // Text with no translation is returned unchanged.
        val translate: (String) -> String = { text -> translations[text] ?: text }
        translate
    }
}

@Composable
fun HandbookChevron() {
    Icon(
        painterResource(R.drawable.handbook_chevron),
        contentDescription = null,
        tint = MaterialTheme.colorScheme.primary,
    )
}

@Composable
fun HandbookHeading(title: String) {
    // Marked as a heading for accessibility navigation.
    Text(
        title,
        modifier = Modifier.semantics { heading() },
        style = MaterialTheme.typography.titleLarge,
    )
}

@Composable
fun HandbookSupporting(text: String) {
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
fun HandbookLoading() {
    // Centred in the whole page area, not in a list.
    Box(
        Modifier
            .fillMaxSize()
            .padding(InUCarSpacing.pageInset),
        contentAlignment = Alignment.Center,
    ) {
        InUCarState(InUCarStateKind.Loading, stringResource(R.string.handbook_b_loading))
    }
}

@Composable
fun HandbookUnavailable() {
    // A one-item reading page, so the message gets the same padding and width as the other pages.
    HandbookReadingPage {
        item {
            HandbookSupporting(stringResource(R.string.handbook_unavailable))
        }
    }
}

@Composable
fun HandbookCover(
    file: String,
    @DrawableRes fallbackIcon: Int,
    modifier: Modifier,
) {
    val assets = LocalContext.current.assets
    val bitmap =
        remember(assets, file) {
            try {
                // decodeStream returns null for data it cannot decode, which also leads to the
                // fallback icon.
                assets.open("handbook/$file.jpg").use { stream ->
                    BitmapFactory.decodeStream(stream)?.asImageBitmap()
                }
            } catch (e: IOException) {
                // A missing asset is not an error here: the placeholder box is shown instead.
                null
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    if (bitmap != null) {
        Image(
            bitmap,
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(
            modifier.background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painterResource(fallbackIcon),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

@Composable
fun HandbookExternalIcon() {
    Icon(
        painterResource(R.drawable.spravochniki_external),
        contentDescription = null,
        tint = MaterialTheme.colorScheme.primary,
    )
}

fun openHandbookLink(
    context: Context,
    url: String,
) {
    // URLs that isHttpsLink rejects are silently ignored.
    if (!isHttpsLink(url)) return
    try {
        // Opens a Custom Tab that shows the page title.
        CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(context, Uri.parse(url))
    } catch (e: ActivityNotFoundException) {
        // When no app can open the link, only a short toast is shown.
        Toast.makeText(context, R.string.handbook_browser_unavailable, Toast.LENGTH_SHORT).show()
    }
}

fun dialHandbookNumber(
    context: Context,
    number: String,
) {
    try {
        // ACTION_DIAL only fills in the dialer and does not place the call.
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(
            context,
            if (number == "112") {
                R.string.handbook_dialer_unavailable
            } else {
                R.string.handbook_contact_dialer_unavailable
            },
            Toast.LENGTH_LONG,
        ).show()
    }
}
