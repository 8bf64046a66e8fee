/*
 * Renders the profile tab: it chooses between the full profile and a menu-only view depending on
 * whether the account is signed in. ProfileRoute measures the available space once, turns it into
 * two flags (compactHeight and wide), and uses them for padding, spacing and the content width
 * cap. It passes all callbacks straight down without handling any of them itself. ProfileMenuRow
 * and ProfileMenuDivider are the building blocks for menu cards such as AccountMenu, whose rows
 * are tappable and end in a chevron.
 */
package ru.rennono.inucar.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

// Shows the profile for a signed-in account, otherwise the account menu.
@Composable
fun ProfileRoute(
    state: InUCarUiState,
    startInEditMode: Boolean,
    consumeEditRequest: () -> Unit,
    openSettings: () -> Unit,
    openReports: () -> Unit,
    openGuide: () -> Unit,
    openNotifications: () -> Unit,
    onUpdateProfile: (ProfilePatch) -> Unit,
    onCheckOut: () -> Unit,
    onRequestCheckIn: () -> Unit,
    onClearPrivacyConfirmation: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // BoxWithConstraints is used so that maxHeight and maxWidth are known during composition and
    // can drive the layout choices below.
    BoxWithConstraints(modifier = modifier.fillMaxSize().background(InUCarPalette.Ink)) {
        // The height check is strict and the width check is inclusive, so a width exactly at
        // WideWidthBreakpoint counts as wide.
        val compactHeight = maxHeight < InUCarLayout.CompactHeightBreakpoint
        val wide = maxWidth >= InUCarLayout.WideWidthBreakpoint
        // safeDrawingPadding comes before verticalScroll so the scrolling area stays clear of
        // system bars. The padding after it sits inside the scrolled content, so it scrolls along
        // with the content.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(
                    horizontal = if (wide) InUCarLayout.ContentHorizontalWide else InUCarLayout.ContentHorizontal,
                    vertical = if (compactHeight) InUCarSpacing.S else InUCarLayout.ContentVertical,
                ),
            verticalArrangement = Arrangement.spacedBy(if (compactHeight) InUCarSpacing.S else InUCarSpacing.M),
        ) {
            // Only the SignedIn variant shows the full profile; every other AccountState falls
            // through to the menu.
            val signedIn = state.accountState is AccountState.SignedIn
            // The inner column caps the content width at 760.dp on wide screens and at
            // ContentMaxWidth otherwise, centred by the outer column's alignment.
            Column(
                modifier = Modifier.widthIn(max = if (wide) 760.dp else InUCarLayout.ContentMaxWidth),
                verticalArrangement = Arrangement.spacedBy(if (compactHeight) InUCarSpacing.S else InUCarSpacing.M),
            ) {
                // Only ProfileScreen receives compactHeight and wide; the menu branch gets just
                // the navigation callbacks it needs.
                if (signedIn) ProfileScreen(
                    state = state,
                    startInEditMode = startInEditMode,
                    consumeEditRequest = consumeEditRequest,
                    openSettings = openSettings,
                    openReports = openReports,
                    onUpdateProfile = onUpdateProfile,
                    onCheckOut = onCheckOut,
                    onRequestCheckIn = onRequestCheckIn,
                    onClearPrivacyConfirmation = onClearPrivacyConfirmation,
                    compactHeight = compactHeight,
                    wide = wide,
                    openGuide = openGuide,
                    openNotifications = openNotifications,
                )
                else ProfileAccountMenu(
                    openReports = openReports,
                    openGuide = openGuide,
                    openNotifications = openNotifications,
                    openSettings = openSettings,
                )
            }
        }
    }
}

@Composable
private fun AccountMenu(
    openGuide: () -> Unit,
    openNotifications: () -> Unit,
    openSettings: () -> Unit,
) {
    // The URI handler is read here during composition because a CompositionLocal cannot be read
    // inside the non-composable onClick lambda.
    val uriHandler = LocalUriHandler.current

    // Dividers go only between rows, so four rows get three dividers and the card has no line at
    // its top or bottom edge.
    InUCarCard(modifier = Modifier.fillMaxWidth()) {
        // The guide title is chosen with signedIn fixed to true rather than taken from the account
        // state.
        ProfileMenuRow(stringResource(profileGuideTitle(signedIn = true)), openGuide)
        ProfileMenuDivider()
        ProfileMenuRow(
            stringResource(R.string.profil_support),
            onClick = {
                // Failures to open the link are ignored so the screen does not crash.
                runCatching { uriHandler.openUri("https://t.me/example_support") }
            },
        )
        ProfileMenuDivider()
        ProfileMenuRow(stringResource(R.string.profil_notifications), openNotifications)
        ProfileMenuDivider()
        ProfileMenuRow(stringResource(R.string.profil_settings), openSettings)
    }
}

@Composable
fun ProfileMenuRow(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
) {
    // clip comes before clickable so the press ripple follows the rounded corners. The vertical
    // padding comes after clickable, so it stays inside the tappable area, and heightIn keeps the
    // row at least MinimumTarget tall.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.S),
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = InUCarLayout.MinimumTarget)
            .clip(RoundedCornerShape(InUCarRadius.Small))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = InUCarSpacing.S),
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.Xs),
            modifier = Modifier.weight(1f),
        ) {
            Text(title, style = InUCarType.Heading)
            // A null subtitle adds no second line, so the row shows only the title.
            subtitle?.let { Text(it, style = InUCarType.Support, color = InUCarPalette.SecondaryText) }
        }
        // The chevron is decorative, so its description is null and the title alone describes the
        // row to accessibility services.
        Icon(
            painter = painterResource(R.drawable.handbook_chevron),
            contentDescription = null,
            tint = InUCarPalette.Gold,
            modifier = Modifier.size(InUCarSpacing.L),
        )
    }
}

@Composable
private fun ProfileMenuDivider() {
    // A full-width, 1.dp-high box filled with LineAccent serves as a thin separator line.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(InUCarPalette.LineAccent),
    )
}
