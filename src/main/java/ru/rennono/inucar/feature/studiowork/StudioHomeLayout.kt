/*
 * Builds the Studio home dashboard and shared dashboard pieces. StudioHomeLayout keeps each
 * account's hidden card names in SharedPreferences, mirrored in Compose state, so composables
 * reading visible or hiddenCards recompose when the set changes. studioHomeRows groups the visible
 * cards into rows, and StudioHomeGrid measures every card as a child of one Layout and places it
 * by those rows. StudioHomeCardMenu, StudioHomeHiddenCards and StudioHomeCardSettings change the
 * set only through setHidden and showAll. The other composables supply the scrolling page, the
 * card frame, metric text, loading placeholders and a one-time entrance animation.
 */
package ru.rennono.inucar.feature.studiowork

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.annotation.StringRes
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarMotion
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSkeleton
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.InUCarWarmCanvas
import ru.rennono.inucar.ui.design.rememberInUCarReduceMotion

/**
 * Every change goes through persist, so the Compose state and the stored set stay equal. Cards are
 * stored by enum name, so a stored name with no matching entry is kept but ignored by visible and
 * hiddenCards.
 */
class StudioHomeLayout(context: Context, accountId: String) {
    /**
     * One preferences file serves all accounts, and only the key separates them.
     */
    private val preferences = context.getSharedPreferences("studio-home", Context.MODE_PRIVATE)
    /**
     * The account id is lowercased before hashing, so ids that differ only in letter case share
     * one hidden set.
     */
    private val key = sha256Hex(accountId.lowercase())
    /**
     * Held in mutableStateOf so that reading visible or hiddenCards during composition subscribes
     * to later changes, and orEmpty turns a null result into an empty set.
     */
    private var hidden by mutableStateOf(preferences.getStringSet(key, emptySet()).orEmpty().toSet())

    /**
     * Keeps declaration order. For example, hidden = {"ring"} gives hero, funnel, statuses, week,
     * inWork, agenda.
     */
    val visible: List<StudioHomeCard> get() = studioVisibleHomeCards(hidden)
    /**
     * Listed in declaration order, not in the order the cards were hidden.
     */
    val hiddenCards: List<StudioHomeCard> get() = StudioHomeCard.entries.filter { it.name in hidden }

    /**
     * Hiding a card that is already hidden, or showing one that is already visible, produces an
     * equal set, so persist writes nothing.
     */
    fun setHidden(card: StudioHomeCard, hide: Boolean) = persist(if (hide) hidden + card.name else hidden - card.name)

    /**
     * Removes only the names of current entries. Any unknown stored name stays in the set.
     */
    fun showAll() = persist(hidden - StudioHomeCard.entries.map(StudioHomeCard::name).toSet())

    /**
     * Each value is a new set built by plus or minus, so the stored set is never changed in place.
     */
    private fun persist(value: Set<String>) {
        // An equal set skips both the state change and the disk write, so recomposition is not
        // triggered for nothing.
        if (hidden == value) return
        hidden = value
        // apply writes in the background, and the UI reads the state field set just above.
        preferences.edit().putStringSet(key, value).apply()
    }
}

/**
 * Единый скролл Studio, ограниченный шириной контента и выровненный по центру сверху.
 */
@Composable
fun StudioDashboardPage(
    modifier: Modifier = Modifier,
    maxWidth: Dp = InUCarLayout.contentMaxWidth,
    content: @Composable ColumnScope.() -> Unit,
) {
    InUCarWarmCanvas(modifier.fillMaxSize()) {
        // widthIn caps the width before fillMaxWidth fills up to that cap, and TopCenter centres
        // the capped column on wide screens. The padding comes after verticalScroll, so the insets
        // scroll along with the content.
        Column(
            Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = maxWidth)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(
                    horizontal = InUCarSpacing.pageInset,
                    vertical = InUCarSpacing.m,
                ),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.l),
        ) { content() }
    }
}

/**
 * Обычная информационная карточка Studio. Если задан `onClick`, карточка становится кнопкой
 * с лёгким тактильным подтверждением нажатия.
 */
@Composable
fun StudioDashboardCard(
    modifier: Modifier = Modifier,
    spacing: Dp = InUCarSpacing.s,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
    onClickLabel: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val haptics = LocalHapticFeedback.current
    // Every card fills the width. The click wrapper is added only when onClick is set, so
    // display-only cards expose no button role, and enabled has no effect without onClick.
    val actionable = modifier.fillMaxWidth().let {
        // Clipping before clickable keeps the press ripple inside the card's rounded corners.
        if (onClick == null) it
        else it
            .clip(RoundedCornerShape(InUCarRadius.card))
            .clickable(
                enabled = enabled,
                onClickLabel = onClickLabel,
                role = Role.Button,
                onClick = {
                    haptics.performHapticFeedback(HapticFeedbackType.VirtualKey)
                    onClick()
                },
            )
    }
    // The inner Column applies the spacing between the caller's children.
    InUCarCard(actionable) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(spacing),
        ) { content() }
    }
}

/**
 * Метка и значение одной метрики; при нехватке ширины значение переносится под метку.
 */
@Composable
fun StudioDashboardFigure(
    @StringRes label: Int,
    value: String,
) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        Text(
            stringResource(label),
            color = InUCarPalette.secondaryText,
            style = InUCarType.support,
        )
        Text(value, style = InUCarType.dataMedium)
    }
}

/** Скелет блока заданной высоты на время загрузки. */
@Composable
fun StudioDashboardLoading(height: Dp) {
    // Скринридер объявляет скелет как неопределённый индикатор загрузки.
    val description = stringResource(R.string.loading)
    InUCarSkeleton(
        Modifier
            .fillMaxWidth()
            .height(height)
            .semantics {
                contentDescription = description
                progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate
            },
    )
}

/** Карточки в порядке ядра без тех, что пользователь скрыл (по имени). */
fun studioVisibleHomeCards(hidden: Set<String>): List<StudioHomeCard> =
    StudioHomeCard.entries.filterNot { it.name in hidden }

/** Колонки только в широком режиме, при масштабе шрифта ниже 1,35 и достаточной ширине. */
fun studioHomeUsesColumns(
    wide: Boolean,
    widthDp: Float,
    fontScale: Float,
): Boolean = wide &&
    fontScale < InUCarLayout.verticalFontScale &&
    widthDp >= (InUCarLayout.entryMinimumWidth * 2 - InUCarSpacing.xl).value

/** Высота блока истории: выше в широком режиме и на шаг `s` ниже без финансов. */
fun studioHomeHistoryHeight(
    wide: Boolean,
    finance: Boolean,
): Dp {
    // For example, wide with finance gives 168dp, while narrow without finance gives 128dp minus
    // InUCarSpacing.s.
    val base = if (wide) 168.dp else 128.dp
    return if (finance) base else base - InUCarSpacing.s
}

/**
 * A row with one column that holds one card, never laid out as hero with aside.
 */
private fun studioHomeRowSingle(card: StudioHomeCard): StudioHomeRow =
    StudioHomeRow(listOf(listOf(card)), heroWithAside = false)

/**
 * Раскладывает видимые карточки по рядам. В широком режиме hero делит ряд с показателями
 * funnel/ring, statuses и week идут общим рядом, а inWork и agenda — каждая своим рядом.
 */
fun studioHomeRows(
    visible: List<StudioHomeCard>,
    wide: Boolean,
): List<StudioHomeRow> {
    // Узкий режим: по одной карточке в ряд.
    if (!wide) return visible.map(::studioHomeRowSingle)
    // Each group has a fixed internal order (funnel before ring) whatever the order of visible,
    // and it includes only cards that are visible.
    val gauges = listOf(StudioHomeCard.funnel, StudioHomeCard.ring).filter(visible::contains)
    val daily = listOf(StudioHomeCard.statuses, StudioHomeCard.week).filter(visible::contains)
    val garden = listOf(StudioHomeCard.inWork, StudioHomeCard.agenda).filter(visible::contains)
    val rows = mutableListOf<StudioHomeRow>()
    // With all cards visible, the rows are: [hero | funnel over ring] as hero-with-aside, then
    // [statuses | week], then [inWork], then [agenda].
    if (StudioHomeCard.hero in visible) {
        // The gauges share the second column, stacked one above the other, beside hero.
        rows += if (gauges.isEmpty()) {
            studioHomeRowSingle(StudioHomeCard.hero)
        } else {
            StudioHomeRow(listOf(listOf(StudioHomeCard.hero), gauges), heroWithAside = true)
        }
    } else if (gauges.isNotEmpty()) {
        // Без hero показатели всё равно делят один общий ряд.
        rows += StudioHomeRow(gauges.map(::listOf), heroWithAside = false)
    }
    // statuses and week sit side by side, each in its own column. If only one is visible, it
    // becomes a one-column row at full width.
    if (daily.isNotEmpty()) rows += StudioHomeRow(daily.map(::listOf), heroWithAside = false)
    // inWork and agenda each get a full-width row.
    rows += garden.map(::studioHomeRowSingle)
    return rows
}

/**
 * Сетка главной Studio: все карточки — дети одного Layout и размещаются по рядам
 * из [studioHomeRows].
 */
@Composable
fun StudioHomeGrid(
    cards: List<StudioHomeCard>,
    wide: Boolean,
    content: @Composable (StudioHomeCard) -> Unit,
) {
    // Rows are recomputed only when the card list or the wide flag changes.
    val rows = remember(cards, wide) { studioHomeRows(cards, wide) }
    // The policy pairs cards with measurables by position. Each content(card) therefore has to
    // emit exactly one layout child, in the same order as cards. Each card appears in exactly one
    // row, so each measurable is measured once per pass.
    val measure = remember(cards, rows) {
        MeasurePolicy { measurables, constraints ->
            val width = constraints.maxWidth
            // One gap is used between rows, between columns and between cards stacked in one
            // column.
            val gap = InUCarSpacing.l.roundToPx()
            val placeablesByCard =
                cards.zip(measurables).associate { (card, measurable) -> card to measurable }
            // top is the running y position, and at the end it becomes the total height.
            var top = 0
            val placed = buildList {
                rows.forEachIndexed { rowIndex, row ->
                    if (rowIndex > 0) top += gap
                    val columnCount = row.columns.size
                    // For example, width 1000px with a gap of 24px and two columns gives
                    // contentWidth 976.
                    val contentWidth = width - gap * (columnCount - 1)
                    // The aside column is sidebarWidth, capped at half of contentWidth so the hero
                    // column is never narrower than the aside.
                    val asideWidth =
                        InUCarLayout.sidebarWidth.roundToPx().coerceAtMost(contentWidth / 2)
                    var left = 0
                    var rowBottom = top
                    row.columns.forEachIndexed { columnIndex, cards ->
                        val columnWidth = when {
                            // Единственная колонка ряда занимает всю ширину.
                            columnCount == 1 -> width
                            // For example, with contentWidth 976 and an aside of 320, hero gets
                            // 656.
                            row.heroWithAside -> when (columnIndex) {
                                0 -> contentWidth - asideWidth
                                else -> asideWidth
                            }
                            // The first column takes the floor of half and the second takes the
                            // remainder, so no pixel is lost. For example, 977 splits into 488 and
                            // 489.
                            columnIndex == 0 -> contentWidth / 2
                            else -> contentWidth - contentWidth / 2
                        }
                        var y = top
                        cards.forEachIndexed { cardIndex, card ->
                            if (cardIndex > 0) y += gap
                            // fixedWidth leaves the height unbounded, so each card takes its
                            // natural height.
                            val placeable = placeablesByCard.getValue(card).measure(
                                Constraints.fixedWidth(columnWidth),
                            )
                            add(Triple(placeable, left, y))
                            y += placeable.height
                        }
                        // The next column starts after this column's width plus one gap.
                        left += columnWidth + gap
                        // The row is as tall as its tallest column.
                        rowBottom = maxOf(rowBottom, y)
                    }
                    // The next row starts below the tallest column, after the gap added at the top
                    // of the loop.
                    top = rowBottom
                }
            }
            // placeRelative mirrors x in right-to-left layouts.
            layout(width, top) { placed.forEach { (p, x, y) -> p.placeRelative(x, y) } }
        }
    }
    // key(card) keeps each card's composition state attached to that card when other cards are
    // hidden or shown.
    Layout(
        content = { cards.forEach { card -> key(card) { content(card) } } },
        modifier = Modifier.fillMaxWidth(),
        measurePolicy = measure,
    )
}

/** Однократное появление карточки с задержкой по индексу; при reduce-motion карточка видна сразу. */
@Composable
fun StudioHomeEntrance(
    index: Int,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // With reduce motion, the target is 1 from the first frame, so the card appears without
    // animating.
    val reduceMotion = rememberInUCarReduceMotion()
    // Сохраняется между пересозданиями, чтобы появление не повторялось.
    var shown by rememberSaveable { mutableStateOf(false) }
    // Because the initial target is 0 when the card is not yet shown, the card starts invisible
    // and eases to 1.
    val progress by animateFloatAsState(
        targetValue = if (shown || reduceMotion) 1f else 0f,
        animationSpec = InUCarMotion.ease(),
        label = "Studio card entrance",
    )
    val offset = with(LocalDensity.current) { InUCarMotion.entranceOffset.toPx() }
    // Restarts when index or reduceMotion changes. Once shown is true, a restart skips the delay.
    LaunchedEffect(index, reduceMotion) {
        // Задержка нужна только при первом показе.
        if (!shown && !reduceMotion) delay(InUCarMotion.entranceDelayMillis(index).toLong())
        // Set even under reduce motion, so turning reduce motion off later does not replay the
        // entrance.
        shown = true
    }
    // Пока карточка не появилась, она скрыта от доступности.
    val animatedInvisible = if (!shown && !reduceMotion) {
        Modifier.clearAndSetSemantics { hideFromAccessibility() }
    } else {
        Modifier
    }
    Box(
        modifier
            .then(animatedInvisible)
            .graphicsLayer {
                // Reduce motion uses 1 directly and skips any animation still running. progress is
                // read inside the layer block, so each frame only updates the layer and does not
                // recompose.
                val visual = if (reduceMotion) 1f else progress
                alpha = visual
                // The card slides up from offset to 0. For example, at visual 0.5 it sits half the
                // offset below its place.
                translationY = (1f - visual) * offset
            },
    ) { content() }
}

/**
 * Оборачивает карточку кнопкой «⋮» в правом верхнем углу с меню скрытия. Контент получает
 * распорку, резервирующую место под кнопку.
 */
@Composable
fun StudioHomeCardMenu(
    card: StudioHomeCard,
    layout: StudioHomeLayout,
    content: @Composable (menuSpacer: @Composable () -> Unit) -> Unit,
) {
    // The open state is not saved, so the menu closes after the activity is recreated.
    var expanded by remember { mutableStateOf(false) }
    val title = stringResource(card.title)
    val opened = stringResource(R.string.sw_home_card_actions, title)
    val haptics = LocalHapticFeedback.current
    // The traversal group keeps the card content and its menu button together in screen reader
    // order.
    Box(
        Modifier
            .fillMaxWidth()
            .semantics { isTraversalGroup = true },
    ) {
        // The reserved size is the button's target size plus its xs inset, less InUCarSpacing.l.
        val menuSpace = InUCarLayout.minimumTarget + InUCarSpacing.xs - InUCarSpacing.l
        // The content decides where the spacer goes, for example in a heading's menu slot. The
        // real button is drawn over that spot by the sibling Box below.
        content { Spacer(Modifier.size(menuSpace)) }
        // Declared after the content, so it is drawn on top at the top end of the card.
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .padding(InUCarSpacing.xs),
        ) {
            IconButton(
                onClick = {
                    haptics.performHapticFeedback(HapticFeedbackType.VirtualKey)
                    expanded = true
                },
                modifier = Modifier
                    .size(InUCarLayout.minimumTarget)
                    .semantics { contentDescription = opened },
            ) {
                // The icon's semantics are cleared so the button's label is the only thing
                // announced.
                Icon(
                    Icons.Default.MoreVert,
                    contentDescription = null,
                    modifier = Modifier.clearAndSetSemantics {},
                )
            }
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
            ) {
                // The menu closes before the card is hidden. Hiding changes the layout state, and
                // the card then leaves the grid.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.sw_home_remove_card)) },
                    onClick = {
                        expanded = false
                        // Скрытую карточку можно вернуть через StudioHomeHiddenCards.
                        haptics.performHapticFeedback(HapticFeedbackType.ToggleOff)
                        layout.setHidden(card, true)
                    },
                )
            }
        }
    }
}

/**
 * Заголовок карточки с необязательными действиями справа: сначала `trailing`, затем `menu`.
 */
@Composable
fun StudioHomeCardHeading(
    title: String,
    menu: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The title takes all remaining width, so trailing and menu stay at the right edge.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            title,
            Modifier
                .weight(1f)
                .semantics { heading() },
            style = InUCarType.heading,
        )
        trailing?.invoke()
        menu?.invoke()
    }
}

/**
 * Кнопка со счётчиком скрытых карточек и меню для их возврата; если скрытых нет,
 * ничего не показывает.
 */
@Composable
fun StudioHomeHiddenCards(layout: StudioHomeLayout) {
    // Reading hiddenCards reads the layout state, so this recomposes when cards are hidden or
    // shown.
    val hidden = layout.hiddenCards
    // Returning early drops the saved expanded flag, so the menu starts closed the next time a
    // card is hidden.
    if (hidden.isEmpty()) return
    var expanded by rememberSaveable { mutableStateOf(false) }
    val haptics = LocalHapticFeedback.current
    Box(Modifier.fillMaxWidth()) {
        // The label is formatted with the number of hidden cards.
        InUCarButton(
            stringResource(R.string.sw_home_hidden_cards, hidden.size),
            { expanded = true },
            Modifier.fillMaxWidth(),
            style = InUCarButtonStyle.Text,
        )
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // There is one item per hidden card, in declaration order.
            hidden.forEach { card ->
                DropdownMenuItem(
                    text = { Text(stringResource(card.title)) },
                    onClick = {
                        expanded = false
                        haptics.performHapticFeedback(HapticFeedbackType.ToggleOn)
                        layout.setHidden(card, false)
                    },
                )
            }
            // Show all is offered only when more than one card is hidden, because with one card
            // the single item does the same thing.
            if (hidden.size > 1) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.sw_home_show_all_cards)) },
                    onClick = {
                        expanded = false
                        haptics.performHapticFeedback(HapticFeedbackType.ToggleOn)
                        layout.showAll()
                    },
                )
            }
        }
    }
}

/**
 * Lists every card, hidden or not, with a switch. The whole row is the toggle with the switch
 * role, while the Switch has no handler and cleared semantics, so taps and screen readers both go
 * through the row.
 */
@Composable
fun StudioHomeCardSettings(layout: StudioHomeLayout) {
    StudioDashboardCard {
        val haptics = LocalHapticFeedback.current
        StudioHomeCard.entries.forEachIndexed { index, card ->
            val title = stringResource(card.title)
            // layout.visible reads the state, so the switches follow changes made from the card
            // menu or the hidden-cards button.
            val visible = card in layout.visible
            // The dividers go between rows, never above the first one.
            if (index > 0) HorizontalDivider(color = InUCarPalette.separator)
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = InUCarLayout.minimumTarget)
                    .toggleable(
                        value = visible,
                        role = Role.Switch,
                        onValueChange = { next ->
                            haptics.performHapticFeedback(
                                if (next) {
                                    HapticFeedbackType.ToggleOn
                                } else {
                                    HapticFeedbackType.ToggleOff
                                },
                            )
                            layout.setHidden(card, !next)
                        },
                    ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
            ) {
                Text(title, Modifier.weight(1f), style = InUCarType.body)
                Switch(
                    checked = visible,
                    onCheckedChange = null,
                    modifier = Modifier.clearAndSetSemantics {},
                )
            }
        }
    }
}
