/*
 * Builds the studio settings page in Compose as a scrolling, width-capped panel. The panel holds
 * titled card groups of rows for company, services, storage, team, backup, try-on, app mode,
 * language and account, followed by an optional archive row and the home-card settings.
 * StudioSettingsScreen only reads its inputs and passes each tap to a caller-supplied callback, so
 * navigation and state changes happen outside it. Rows built here share studioSettingsListColors.
 * The two plain helpers map a tier string or a storage choice to a string resource.
 */
package ru.rennono.inucar.feature.studiowork.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemColors
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role

import java.io.File
import java.time.Instant

import ru.rennono.inucar.R
import ru.rennono.inucar.data.StudioAccount
import ru.rennono.inucar.data.Wallet
import ru.rennono.inucar.feature.account.currentAppLanguage
import ru.rennono.inucar.feature.studiowork.StudioBook
import ru.rennono.inucar.feature.studiowork.StudioBookStore
import ru.rennono.inucar.feature.studiowork.StudioHomeLayout
import ru.rennono.inucar.feature.studiowork.StudioHomeCardSettings
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.InUCarWarmCanvas

/**
 * Renders from the studio, book and wallet it is given. A null wallet sends a null renders count
 * to the header and the try-on settings.
 */
@Composable
internal fun StudioSettingsScreen(
    studio: StudioAccount,
    book: StudioBook,
    store: StudioBookStore,
    onOpenCompany: () -> Unit,
    onOpenServices: () -> Unit,
    onOpenStorage: () -> Unit,
    onOpenTeam: () -> Unit,
    onOpenAccount: () -> Unit,
    onOpenLanguage: () -> Unit,
    onRegularMode: () -> Unit,
    email: String? = null,
    languageName: String? = null,
    wallet: Wallet? = null,
    homeLayout: StudioHomeLayout,
    logo: File?,
    archiveDeadline: Instant?,
    financeSummary: (@Composable () -> Unit)? = null,
    replaceBook: (suspend (StudioRestoreBundle) -> Boolean)? = null,
) {
    StudioPanel {
        StudioSettingsHeader(book.company, logo, studio.tier, wallet?.rendersLeft, onOpenCompany)
        // The finance summary needs both conditions: the studio must have finance, and the caller
        // must have supplied the lambda.
        if (studio.hasFinance) financeSummary?.invoke()
        SettingsGroup(R.string.swb_studio) {
            StudioSettingsRow(
                label = R.string.swb_studio,
                subtitle = R.string.swb_company_summary,
                // The hint is only shown while no bank is filled in
                value = stringResource(R.string.swb_no_bank).takeIf { book.company.bankName.isBlank() },
                onClick = onOpenCompany,
            )
            HorizontalDivider(color = InUCarPalette.separator)
            StudioSettingsRow(
                label = R.string.swb_services,
                subtitle = R.string.swb_services_summary,
                value = pluralStringResource(
                    R.plurals.swb_services_count,
                    book.services.size,
                    currentAppLanguage().integer(book.services.size),
                ),
                onClick = onOpenServices,
            )
        }
        SettingsGroup(R.string.swb_work) {
            StudioSettingsRow(
                label = R.string.swb_storage,
                value = stringResource(
                    studioStorageLabel(StudioStorage.from(studio.storage)),
                ),
                onClick = onOpenStorage,
            )
            HorizontalDivider(color = InUCarPalette.separator)
            StudioSettingsRow(
                label = R.string.swb_team,
                subtitle = R.string.swb_team_summary,
                value = stringResource(R.string.swb_max).takeUnless { studio.tier == "max" },
                onClick = onOpenTeam,
            )
            HorizontalDivider(color = InUCarPalette.separator)
            // replaceBook is passed through as is, including when it is null.
            StudioBackupScreen(store = store, replaceBook = replaceBook)
            HorizontalDivider(color = InUCarPalette.separator)
            StudioTryOnSettings(studio.tier, wallet?.rendersLeft)
        }
        SettingsGroup(R.string.swb_application) {
            // The switch is always drawn unchecked. Toggling it only calls onRegularMode and does
            // not flip it here.
            ListItem(
                headlineContent = { Text(stringResource(R.string.swb_ru_genius)) },
                trailingContent = {
                    Switch(checked = false, onCheckedChange = { onRegularMode() })
                },
                colors = studioSettingsListColors(),
            )
            HorizontalDivider(color = InUCarPalette.separator)
            StudioSettingsRow(
                label = R.string.swb_language,
                value = languageName,
                onClick = onOpenLanguage,
            )
            HorizontalDivider(color = InUCarPalette.separator)
            StudioSettingsRow(
                label = R.string.swb_account,
                value = email?.let { stringResource(R.string.swb_email_login) },
                onClick = onOpenAccount,
            )
        }
        // The archive row exists only while a deadline is set.
        archiveDeadline?.let { StudioArchiveRow(it, store) }
        Text(stringResource(R.string.swb_home_cards), style = InUCarType.heading)
        StudioHomeCardSettings(homeLayout)
    }
}

/**
 * Only the exact tiers "standard" and "max" get the management title; every other tier gets the
 * settings title.
 */
fun studioSettingsTitle(tier: String) =
    if (tier == "standard" || tier == "max") R.string.swb_management else R.string.swb_settings

/**
 * The when has no else branch, so a new StudioStorage value must be added here.
 */
fun studioStorageLabel(storage: StudioStorage?) = when (storage) {
    StudioStorage.Device -> R.string.swb_on_device
    StudioStorage.Server -> R.string.swb_on_server
    null -> R.string.swb_not_selected
}

/**
 * Modifier order matters here. widthIn comes before fillMaxWidth, so the column fills the width up
 * to the cap, and TopCenter centers it on wide screens. verticalScroll comes before padding, so
 * the inset scrolls with the content.
 */
@Composable
fun StudioPanel(content: @Composable ColumnScope.() -> Unit) {
    InUCarWarmCanvas(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = InUCarLayout.contentMaxWidth)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(InUCarSpacing.pageInset),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.l),
            content = content,
        )
    }
}

/**
 * The heading and the card are emitted as siblings into the caller's column, so its spacedBy gap
 * also separates a title from its card.
 */
@Composable
private fun SettingsGroup(title: Int, content: @Composable ColumnScope.() -> Unit) {
    Text(stringResource(title), style = InUCarType.heading)
    InUCarCard(Modifier.fillMaxWidth(), content)
}

@Composable
fun StudioSettingsRow(
    label: Int,
    onClick: () -> Unit,
    subtitle: Int? = null,
    value: String? = null,
) {
    // A null subtitle or value gives a null slot, so ListItem leaves that part out. The whole row
    // is clickable and carries the Button role for accessibility.
    ListItem(
        headlineContent = { Text(stringResource(label)) },
        supportingContent = subtitle?.let { { Text(stringResource(it)) } },
        trailingContent = value?.let { { Text(it) } },
        modifier = Modifier.clickable(role = Role.Button, onClick = onClick),
        colors = studioSettingsListColors(),
    )
}

/**
 * The transparent container lets the surrounding card's background show through the rows.
 */
@Composable
fun studioSettingsListColors(): ListItemColors = ListItemDefaults.colors(
    containerColor = Color.Transparent,
    headlineColor = InUCarPalette.primaryText,
    supportingColor = InUCarPalette.secondaryText,
    trailingIconColor = InUCarPalette.secondaryText,
)
