/*
 * Builds the studio search controls: two text fields and a nearby button, arranged in one row, two
 * rows or a full-width stack depending on available width, font scale and the wide flag. Each
 * control is a composable lambda that takes a Modifier, so every layout branch can give it a
 * weight or width without repeating its setup. Submitting either field runs one shared action. The
 * NearbyState value sets the button's style, whether it is enabled, its icon, its accessibility
 * labels and a warning line shown after the layout.
 */
package ru.rennono.inucar.feature.studios

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

// Search panel that combines the name and city filters with the nearby button
// and a status message.
@Composable
fun StudioSearchPanel(
    query: String,
    city: String,
    onQuery: (String) -> Unit,
    onCity: (String) -> Unit,
    near: NearbyState,
    wide: Boolean,
    onSearch: () -> Unit,
    onNearby: () -> Unit
) {
    val focusManager = LocalFocusManager.current
    val feedback = LocalHapticFeedback.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Keyed on focusManager, keyboard and onSearch, so one lambda instance is reused across
    // recompositions and rebuilt only when one of these changes, never calling a stale onSearch.
    val searchAndClose = remember(focusManager, keyboard, onSearch) {
        {
            focusManager.clearFocus()
            // keyboard can be null when no controller is available; hiding is then skipped, but
            // focus is still cleared and the search still runs.
            keyboard?.hide()
            onSearch()
        }
    }
    // The caller supplies the modifier, so the row layouts pass weight(1f) and the stacked layout
    // passes fillMaxWidth().
    val nameField = @Composable { inputModifier: Modifier ->
        StudioSearchField(
            query,
            onQuery,
            R.string.studios_name_filter,
            android.R.drawable.ic_menu_search,
            searchAndClose,
            inputModifier
        )
    }
    val cityField = @Composable { inputModifier: Modifier ->
        StudioSearchField(
            city,
            onCity,
            R.string.studios_city_filter,
            R.drawable.ic_tab_studios,
            searchAndClose,
            inputModifier
        )
    }
    val nearbyPressed = near == NearbyState.On
    // Labels are resolved here because stringResource cannot be called inside the non-composable
    // semantics block below.
    val nearbyActionLabel = stringResource(
        if (near == NearbyState.On) R.string.studios_nearby_on else R.string.studios_nearby_action
    )
    // When studioNearbyStateDescription returns null, no state description is set on the button.
    val nearbyStateLabel = studioNearbyStateDescription(near)?.let { stringResource(it) }
    val nearbyButton = @Composable { inputModifier: Modifier ->
        val buttonStyle = if (nearbyPressed) InUCarButtonStyle.Primary else InUCarButtonStyle.Secondary
        // The button is disabled while near is Permission, so onNearby cannot fire in that state.
        InUCarButton(
            stringResource(R.string.studios_nearby),
            {
                // Drops text-field focus, then plays a ContextClick haptic before onNearby runs.
                focusManager.clearFocus()
                feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
                onNearby()
            },
            inputModifier.semantics {
                contentDescription = nearbyActionLabel
                nearbyStateLabel?.let { stateDescription = it }
                // Ties the selected state to NearbyState.On, so accessibility services report the
                // button as toggled on or off.
                selected = nearbyPressed
            },
            buttonStyle,
            enabled = near != NearbyState.Permission,
            icon = {
                if (near == NearbyState.Locating) {
                    // While Locating, the icon slot draws nothing.
                    Unit
                } else {
                    if (nearbyPressed) {
                        // The done mark is cleared from semantics so screen readers do not read it
                        // on top of the content description and state.
                        Text(
                            stringResource(R.string.studios_mark_done),
                            modifier = Modifier.clearAndSetSemantics { },
                            color = InUCarPalette.onAccent
                        )
                    } else {
                        Icon(
                            painterResource(android.R.drawable.ic_menu_mylocation),
                            null,
                            Modifier.size(InUCarSpacing.xl),
                            tint = InUCarPalette.gold
                        )
                    }
                }
            }
        )
    }

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Controls share a row only when there is enough width and the font
        // scale stays below 1.35; otherwise they are stacked.
        val sideIcon = maxWidth >= InUCarLayout.entryMinimumWidth &&
            LocalDensity.current.fontScale < InUCarLayout.verticalFontScale
        // Caps the button at 136.dp when it shares a row, so the weighted fields take the
        // remaining width.
        val nearbyWidth = Modifier.widthIn(max = 136.dp)
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            // With wide and sideIcon both true, everything fits in one row. With wide false and
            // sideIcon true, the name field spans the width above a row holding city and the
            // button. When sideIcon is false, all three are stacked at full width whatever wide
            // is.
            if (wide && sideIcon) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    nameField(Modifier.weight(1f))
                    cityField(Modifier.weight(1f))
                    nearbyButton(nearbyWidth)
                }
            } else {
                nameField(Modifier.fillMaxWidth())
                if (sideIcon) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        cityField(Modifier.weight(1f))
                        nearbyButton(nearbyWidth)
                    }
                } else {
                    cityField(Modifier.fillMaxWidth())
                    nearbyButton(Modifier.fillMaxWidth())
                }
            }
        }
    }
    // Placed after BoxWithConstraints, outside its column. The polite live region lets screen
    // readers announce the warning when it appears without interrupting; other states show
    // nothing.
    when (near) {
        NearbyState.Denied -> Text(
            stringResource(R.string.studios_nearby_denied),
            Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            color = InUCarPalette.warning,
            style = InUCarType.support
        )
        NearbyState.Unavailable -> Text(
            stringResource(R.string.studios_nearby_unavailable),
            Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            color = InUCarPalette.warning,
            style = InUCarType.support
        )
        else -> Unit
    }
}
