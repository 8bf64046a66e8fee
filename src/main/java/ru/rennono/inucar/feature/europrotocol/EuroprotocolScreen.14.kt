/*
 * Renders the guidance and actions of the europrotocol screen: a centered paste invitation, an
 * optional note on limits, and the official-form steps with three outside links. Each link builds
 * a view intent and goes through openEuroIntent, which, like shareEuroText, reports success as a
 * Boolean rather than throwing. The enabled flag is handed to each action unchanged, while
 * conditions only decides whether the limits note appears.
 */
package ru.rennono.inucar.feature.europrotocol

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

@Composable
internal fun EuroPasteInvitation(enabled: Boolean, paste: () -> Unit) {
    // FlowRow lets the action wrap below the prompt on narrow widths, and the centered spacing
    // keeps each wrapped row centered.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.xs, Alignment.CenterHorizontally),
    ) {
        Text(
            text = stringResource(R.string.europrotocol_b_invite_prompt),
            modifier = Modifier.align(Alignment.CenterVertically),
            color = InUCarPalette.secondaryText,
            textAlign = TextAlign.Center,
            style = InUCarType.support,
        )
        EuroTextAction(R.string.europrotocol_invite_paste, enabled, paste)
    }
}

@Composable
internal fun EuroUndisputedLimits(conditions: EuroConditions) {
    if (conditions.showUndisputedLimits) {
        EuroSupportingText(R.string.europrotocol_limit_agree)
    }
}

@Composable
internal fun EuroOfficialForm(conditions: EuroConditions, enabled: Boolean) {
    // Context is captured here because the click lambdas run outside composition, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    EuroUndisputedLimits(conditions)
    Text(stringResource(R.string.europrotocol_official_requirements), style = InUCarType.body)
    // Steps render in this list order, one full-width card each.
    listOf(
        R.string.europrotocol_official_step_1,
        R.string.europrotocol_official_step_2,
        R.string.europrotocol_official_step_3,
        R.string.europrotocol_official_step_4,
    ).forEach { step ->
        InUCarCard(Modifier.fillMaxWidth()) {
            Text(stringResource(step), style = InUCarType.body)
        }
    }
    // The Boolean result is dropped, so if no app can open the link the tap has no visible effect.
    EuroAction(R.string.europrotocol_official_store, enabled) {
        openEuroIntent(
            context,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://www.rustore.ru/catalog/app/ru.gosuslugi.auto")),
        )
    }
    EuroTextAction(R.string.europrotocol_official_site, enabled) {
        openEuroIntent(context, Intent(Intent.ACTION_VIEW, Uri.parse("https://www.gosuslugi.ru/landing/auto")))
    }
    EuroTextAction(R.string.europrotocol_helper_store, enabled) {
        openEuroIntent(
            context,
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=ru.autoins.mobile.osagohelper"),
            ),
        )
    }
}

// Starts the intent; returns false when no activity can handle it or starting it is not permitted.
fun openEuroIntent(context: Context, intent: Intent): Boolean = try {
    context.startActivity(intent)
    true
} catch (e: ActivityNotFoundException) {
    false
} catch (e: SecurityException) {
    false
}

internal fun shareEuroText(context: Context, url: String): Boolean {
    // Wrapping the send intent in a chooser with no title asks the user to pick a target; the url
    // travels as the plain-text extra.
    val intent = Intent.createChooser(
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url),
        null,
    )
    return openEuroIntent(context, intent)
}
