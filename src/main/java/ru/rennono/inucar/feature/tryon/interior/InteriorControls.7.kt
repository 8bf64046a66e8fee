/*
 * Holds the custom colour text and its colour callback, plus InteriorRibbon, which switches
 * between a Column and a LazyRow based on font scale. The colour helpers keep the hex text in a
 * MutableState<String>, parse it with interiorHexColor, and pass the colour to onColor only when
 * parsing succeeds. Channel updates rebuild the hex text from the current colour. In the row
 * layout, a LaunchedEffect keyed on selectedIndex scrolls the chosen item into view, and a
 * saveable index records the last item it scrolled to.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import java.util.Locale
import kotlin.math.roundToInt
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarSpacing

// This part of the file-level declarations holds the custom colour helpers
// (toggle flags, hex text state, channel update) and the InteriorRibbon composable,
// which lays out a row or column of ribbon items depending on font scale.
private fun setCustomColorText(state: MutableState<String>, text: String) {
    state.value = text
}

/**
 * Each of these accessors only reads or writes the state's value, so setting customColorHex goes
 * through setCustomColorText.
 */
private var MutableState<Boolean>.customColorShown: Boolean
    get() = value
    set(value) {
        this.value = value
    }
private var MutableState<Boolean>.customColorEditing: Boolean
    get() = value
    set(value) {
        this.value = value
    }
private var MutableState<String>.customColorHex: String
    get() = value
    set(value) {
        setCustomColorText(this, value)
    }

private fun MutableState<String>.applyCustomColorHex(
    new: String,
    onColor: (Int) -> Unit,
) {
    // The text is stored even when it does not parse, so the field keeps a partly typed value, and
    // onColor is called only when interiorHexColor returns a colour.
    customColorHex = new
    interiorHexColor(new)?.let(onColor)
}

private fun MutableState<String>.updateCustomColorChannel(
    current: Int,
    channel: Int,
    value: Float,
    onColor: (Int) -> Unit,
) {
    // If the stored text does not parse, the colour in current is used as the base, so a channel
    // edit still works while the text is invalid.
    val base = interiorHexColor(customColorHex) ?: current
    // The colour is written as six upper-case hex digits; for example, 0x00FF00 becomes "ff00"
    // with toString(16) and then "00FF00" after padding.
    applyCustomColorHex(
        new =
            replaceRgbChannel(rgb = base, channel = channel, value = value.roundToInt()).toString(16).padStart(6, '0').uppercase(Locale.ROOT),
        onColor = onColor,
    )
}

/**
 * This gives syncInteriorRibbonSelection read-only access to the recorded index.
 */
private val MutableIntState.interiorRibbonIndex: Int
    get() = intValue

@Composable
internal fun InteriorRibbon(
    tag: String,
    itemCount: Int,
    selectedIndex: Int,
    spacing: Dp = InUCarSpacing.s,
    content: @Composable (index: Int, selected: Boolean, width: Dp) -> Unit,
) {
    val listState = rememberLazyListState()
    // The value -1 means no item has been scrolled to yet, and rememberSaveable keeps the recorded
    // index across recreation.
    val syncedSelectedIndex = rememberSaveable { mutableIntStateOf(-1) }

    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // At or above the threshold, items are stacked vertically, each item receives true as its
        // flag, and none of them is scrolled.
        if (LocalDensity.current.fontScale >= InUCarLayout.verticalFontScale) {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .testTag(tag)
                        .selectableGroup(),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                horizontalAlignment = Alignment.Start,
            ) {
                repeat(itemCount) { index ->
                    content(index, true, this@BoxWithConstraints.maxWidth)
                }
            }
        } else {
            LazyRow(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .testTag(tag)
                        .selectableGroup(),
                state = listState,
                horizontalArrangement = Arrangement.spacedBy(spacing),
            ) {
                items(itemCount) { index ->
                    content(index, false, this@BoxWithConstraints.maxWidth)
                }
            }

            // The effect exists only in the row layout and restarts whenever selectedIndex
            // changes, which cancels any scroll still running.
            LaunchedEffect(selectedIndex) {
                syncInteriorRibbonSelection(
                    selectedIndex = selectedIndex,
                    itemCount = itemCount,
                    listState = listState,
                    syncedSelectedIndex = syncedSelectedIndex,
                )
            }
        }
    }
}

// Brings the selected item into view once per selection change; the first sync (from -1) jumps,
// later ones animate. An index outside the list is ignored.
private suspend fun syncInteriorRibbonSelection(
    selectedIndex: Int,
    itemCount: Int,
    listState: LazyListState,
    syncedSelectedIndex: MutableIntState,
) {
    if (selectedIndex !in 0 until itemCount || syncedSelectedIndex.interiorRibbonIndex == selectedIndex) return
    if (syncedSelectedIndex.interiorRibbonIndex < 0) listState.scrollToItem(selectedIndex)
    else listState.animateScrollToItem(selectedIndex)
    // The index is recorded only after the scroll finishes, so a scroll that is cancelled leaves
    // the old index in place.
    syncedSelectedIndex.intValue = selectedIndex
}
