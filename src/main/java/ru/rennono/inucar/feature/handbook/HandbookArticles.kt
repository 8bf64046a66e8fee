/*
 * Renders the handbook's article catalog as a scrollable grid of rubric cards on the warm canvas,
 * where tapping an article row or the closing index card opens its URL through openHandbookLink.
 * ArticlesScreen chooses between an empty-state page built with HandbookDesignPage and the grid,
 * and both use HandbookDesignPadding so their insets match. The number of grid columns depends on
 * the system font scale. ArticlesSection draws one rubric's header and its article rows, and
 * fallbackIcon turns a rubric's symbol string into a bundled drawable that is passed to
 * HandbookCover.
 */
package ru.rennono.inucar.feature.handbook

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription

import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarThumbnailRow
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.InUCarWarmCanvas
import ru.rennono.inucar.ui.design.inUCarBrandText

/**
 * Shared page insets: the page inset on both sides, a medium gap on top and an extra-large one at
 * the bottom so the last item clears the screen edge.
 */
private val HandbookDesignPadding = PaddingValues(
    start = InUCarSpacing.pageInset,
    top = InUCarSpacing.m,
    end = InUCarSpacing.pageInset,
    bottom = InUCarSpacing.xxl,
)

/**
 * Generic one-column page whose content is a LazyListScope builder. It is pinned to the top
 * centre, capped at contentMaxWidth and spaces items by l. Here it only hosts the empty state.
 */
@Composable
fun HandbookDesignPage(content: LazyListScope.() -> Unit) {
    InUCarWarmCanvas(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = InUCarLayout.contentMaxWidth)
                .fillMaxSize(),
            contentPadding = HandbookDesignPadding,
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.l),
            content = content,
        )
    }
}

@Composable
fun ArticlesScreen(catalog: ArticleCatalog?) {
    // Read once during composition because the click lambdas below run outside composition, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    // A null catalog and a catalog with no articles both show the same empty-state message.
    if (catalog == null || catalog.articles.isEmpty()) {
        HandbookDesignPage {
            item { HandbookState(stringResource(R.string.handbook_articles_empty_state)) }
        }
        // Without this return, the grid below would also compose under the empty page.
        return
    }

    val articleCount = catalog.articles.size

    // At very large font the grid collapses to one column so text never overflows.
    val largeFont = LocalDensity.current.fontScale >= InUCarLayout.verticalFontScale
    // Adaptive fits as many columns as allow each to be at least entryMinimumWidth plus xxxl wide,
    // then shares any leftover width among them. A width that fits two such minimums but not three
    // gets two equal columns.
    val columns = if (largeFont) GridCells.Fixed(1) else GridCells.Adaptive(InUCarLayout.entryMinimumWidth + InUCarSpacing.xxxl)

    InUCarWarmCanvas(modifier = Modifier.fillMaxSize()) {
        // The grid's width is capped at wideThreshold, not contentMaxWidth, so it can grow wider
        // than the list page.
        LazyVerticalGrid(
            columns = columns,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = InUCarLayout.wideThreshold)
                .fillMaxWidth(),
            contentPadding = HandbookDesignPadding,
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.l),
            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.l),
        ) {
            // maxLineSpan makes the summary cover every column, so it reads as a full-width header
            // above the sections.
            item(span = { GridItemSpan(maxLineSpan) }) { HandbookSupporting(
                handbookQuantity(R.plurals.handbook_articles_summary, articleCount)) }
            // Keying by rubric id keeps each section's item state tied to that section when the
            // catalog changes. The lazy grid rejects duplicate keys, so rubric ids must be unique.
            items(catalog.sections, key = { it.rubric.id }) { section ->
                ArticlesSection(section) { article -> openHandbookLink(context, article.url) }
            }
            // A closing full-width card linking to catalog.indexURL, exposed to accessibility
            // services as a button with its own action label.
            item(span = { GridItemSpan(maxLineSpan) }) { InUCarCard(
                modifier = Modifier.fillMaxWidth().clickable(
                    onClickLabel = stringResource(R.string.handbook_articles_index_action),
                    role = Role.Button,
                ) { openHandbookLink(context, catalog.indexURL) },
            ) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
                    verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the text all the width left over, which keeps the
                    // external-link icon at the trailing edge.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xxs)) {
                        Text(inUCarBrandText(stringResource(R.string.handbook_articles_index_title)),
                            style = InUCarType.heading)
                        HandbookSupporting(stringResource(R.string.handbook_articles_index_detail))
                    }
                    HandbookExternalIcon()
                }
            } }
        }
    }
}

/**
 * One card per rubric. A divider is drawn before each article row, so the header is separated from
 * the first row and no divider follows the last one. The rows are composed eagerly with forEach,
 * not lazily.
 */
@Composable private fun ArticlesSection(section: ArticleSection, onArticle: (Article) -> Unit) {
    val articleCount = section.articles.size
    InUCarCard(modifier = Modifier.fillMaxWidth()) {
        InUCarThumbnailRow(
            title = section.rubric.title,
            subtitle = handbookQuantity(R.plurals.handbook_articles_count, articleCount),
            thumbnail = { HandbookCover(section.rubric.cover, fallbackIcon = section.rubric.fallbackIcon(), modifier = Modifier.fillMaxSize()) },
        )
        section.articles.forEach { article ->
            HorizontalDivider(color = InUCarPalette.separator)
            // The estimate string is used both as the visible subtitle and inside the spoken
            // description.
            val estimate = handbookQuantity(R.plurals.handbook_article_minutes, article.minutes)
            val description = stringResource(R.string.handbook_article_description, article.title, section.rubric.title, estimate)
            val actionLabel = stringResource(R.string.handbook_article_action)
            // Modifier order matters here. Because clickable comes before heightIn and padding,
            // the whole padded row of at least minimumTarget height responds to touch.
            // clearAndSetSemantics replaces the children's semantics with one description, so a
            // screen reader announces title, rubric and time as a single item. The click action
            // set earlier in the chain is kept.
            Row(Modifier
                .fillMaxWidth()
                .clickable(onClickLabel = actionLabel, role = Role.Button) { onArticle(article) }
                .heightIn(min = InUCarLayout.minimumTarget)
                .padding(vertical = InUCarSpacing.m)
                .clearAndSetSemantics { contentDescription = description },
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
                    Text(inUCarBrandText(article.title), style = InUCarType.heading)
                    HandbookSupporting(estimate)
                }
                HandbookExternalIcon()
            }
        }
    }

}

/**
 * Exact, case-sensitive match of the rubric's symbol string to a bundled drawable. Any other
 * symbol falls back to the book icon.
 */
private fun ArticleRubric.fallbackIcon(): Int = when (symbol) {
    "wrench.and.screwdriver.fill" -> R.drawable.spravochniki_article_tools
    "drop.fill" -> R.drawable.spravochniki_article_drop
    "carseat.left.fill" -> R.drawable.spravochniki_article_seat
    "calendar" -> R.drawable.spravochniki_article_calendar
    "shield.lefthalf.filled" -> R.drawable.spravochniki_article_shield
    "sparkles" -> R.drawable.spravochniki_article_sparkles
    else -> R.drawable.spravochniki_article_book
}
