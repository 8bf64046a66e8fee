/*
 * Renders two composables for the europrotocol flow. The first is a card that reports how many
 * details a driver import filled and which ones are still missing. The second is a full-screen
 * pane with a top bar and a scrolling, width-capped column that hosts a step's content. The card
 * reads only the fields of EuroDriverImportFeedback. It offers garage and documents links only
 * when both the matching flag and the matching callback are present. The pane disables its
 * navigation button while busy and picks its icon from previousStep.
 */
package ru.rennono.inucar.feature.europrotocol

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.InUCarWarmCanvas

// This file holds part of the europrotocol screen's top-level functions: an import
// feedback card and the scaffold pane that wraps the screen content.

@Composable
internal fun EuroImportFeedback(
    feedback: EuroDriverImportFeedback,
    openGarage: (() -> Unit)?,
    openDocuments: (() -> Unit)?,
) {
    InUCarCard(Modifier.fillMaxWidth()) {
        val summary =
            if (feedback.filled == 0) {
                stringResource(R.string.europrotocol_import_no_new_details)
            } else {
                pluralStringResource(
                    R.plurals.europrotocol_import_filled,
                    feedback.filled,
                    feedback.filled,
                )
            }
        // The summary is marked as a polite live region, so accessibility services announce it
        // when it changes without interrupting speech already in progress.
        Text(
            text = summary,
            style = InUCarType.body,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )
        if (feedback.missing.isNotEmpty()) {
            // Each missing item supplies a string resource id through label; the resolved names
            // are joined with a comma and space, so two items become "A, B" inside the missing
            // template.
            val labels = feedback.missing.map { stringResource(it.label) }
            Text(
                text = stringResource(
                    R.string.europrotocol_import_missing,
                    labels.joinToString(", "),
                ),
                style = InUCarType.support,
                color = InUCarPalette.secondaryText,
            )
        }
        // The link appears only when the feedback asks for it and the caller passed a handler; a
        // null callback hides it even if needsGarage is true, and the documents link below follows
        // the same rule.
        if (feedback.needsGarage && openGarage != null) {
            EuroTextAction(R.string.europrotocol_import_open_garage, action = openGarage)
        }
        if (feedback.needsDocuments && openDocuments != null) {
            EuroTextAction(R.string.europrotocol_import_open_documents, action = openDocuments)
        }
    }
}

/**
 * The opt-in is required because CenterAlignedTopAppBar is experimental Material 3 API.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
internal fun EuroPane(
    modifier: Modifier,
    onBack: () -> Unit,
    busy: Boolean = false,
    previousStep: Boolean = false,
    content: @Composable () -> Unit,
) {
    // The caller's modifier is extended with fillMaxSize, so the canvas covers the whole screen.
    // The inner column's safeDrawingPadding keeps the bar and content clear of system bars and
    // cutouts while the canvas still draws beneath them.
    InUCarWarmCanvas(modifier = modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A transparent container lets the warm canvas show through behind the bar.
            CenterAlignedTopAppBar(
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
                title = { Text(stringResource(R.string.europrotocol_title)) },
                navigationIcon = {
                    IconButton(
                        onClick = onBack,
                        enabled = !busy,
                    ) {
                        // With previousStep true the icon is a back arrow, auto-mirrored for
                        // right-to-left layouts; otherwise it is a close icon. Both use the same
                        // description. While busy is true the button is disabled, so onBack cannot
                        // be triggered.
                        Icon(
                            if (previousStep) Icons.AutoMirrored.Filled.ArrowBack else Icons.Filled.Close,
                            contentDescription = stringResource(R.string.common_back),
                        )
                    }
                },
            )
            // weight(1f) gives this column all the height left under the bar, which gives
            // verticalScroll a bounded viewport. widthIn caps the width before fillMaxWidth, so
            // wide screens get a centred column. The padding comes after the scroll, so it scrolls
            // along with the content.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .widthIn(max = InUCarLayout.contentMaxWidth)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = InUCarSpacing.pageInset)
                    .padding(top = InUCarSpacing.s, bottom = InUCarSpacing.xxl),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.l),
            ) {
                // Each top-level child of content gets l spacing from its neighbours and scrolls
                // with the rest.
                content()
            }
        }
    }
}
