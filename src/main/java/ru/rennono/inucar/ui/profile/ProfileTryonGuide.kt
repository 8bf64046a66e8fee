/*
 * Shows a full-screen guide with a heading and two rule cards above a footer, which holds either
 * the caller's controls or a close button that calls onBack. ProfileTryonGuide reads the available
 * height through BoxWithConstraints and picks one of two layouts: a single page-wide scroll, or
 * separate scrolls for the body and the footer. TryonRule draws each card from three resource ids.
 * The system back gesture and the default close button both end in the same onBack callback.
 */
package ru.rennono.inucar.ui.profile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import kotlin.ranges.coerceAtLeast
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

@Composable
fun ProfileTryonGuide(
    onBack: () -> Unit,
    controls: (@Composable () -> Unit)? = null
) {
    // While this composable is shown, system back is routed to onBack, so it acts the same as the
    // close button.
    BackHandler(onBack = onBack)
    // All three scroll states are remembered whatever the mode, so each keeps its position across
    // recompositions. Compact mode uses only pageScroll; the tall layout uses only bodyScroll and
    // footerScroll.
    val pageScroll = rememberScrollState()
    val bodyScroll = rememberScrollState()
    val footerScroll = rememberScrollState()
    // The scale is clamped to at least 1, so smaller system fonts never lower the compact
    // threshold. A scale of 1.3 raises the threshold by 30 percent.
    val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Short screens scroll as a whole; taller ones scroll the body and the footer separately.
        val compact = maxHeight < InUCarLayout.primaryTarget * 5 * fontScale
        // The footer may take at most 55 percent of the height, for example 484dp of 880dp.
        // Anything beyond that scrolls inside the footer, and the weighted body gets the rest. The
        // cap applies only outside compact mode.
        val footerMaxHeight = maxHeight * 0.55f
        Column(
            modifier = Modifier.fillMaxSize().then(if (compact) Modifier.verticalScroll(pageScroll) else Modifier),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // In the tall layout, weight(1f) gives the body the height left after the footer, and
            // the body's own scroll handles overflow. Compact mode drops both, because a vertical
            // scroll nested in the page scroll would be measured with unbounded height, which
            // Compose rejects. widthIn caps the width on wide screens, and the parent centres the
            // result.
            Column(
                modifier = (if (compact) Modifier else Modifier.weight(1f))
                    .widthIn(max = InUCarLayout.contentMaxWidth)
                    .fillMaxWidth()
                    .then(if (compact) Modifier else Modifier.verticalScroll(bodyScroll))
                    .padding(InUCarSpacing.pageInset),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xl),
                horizontalAlignment = Alignment.Start,
            ) {
                // Heading semantics let accessibility services jump between headings.
                Text(
                    stringResource(R.string.profil_tryon_guide),
                    style = InUCarType.display,
                    modifier = Modifier.semantics { heading() },
                )
                // Each rule takes a title string id, a detail string id and a drawable id, in that
                // order.
                TryonRule(
                    R.string.profil_tryon_daily_title,
                    R.string.profil_tryon_daily_detail,
                    R.drawable.spravochniki_article_calendar,
                )
                TryonRule(
                    R.string.profil_tryon_invite_title,
                    R.string.profil_tryon_invite_detail,
                    R.drawable.ic_tab_profile,
                )
            }
            // The footer gets a height cap and its own scroll only in the tall layout. In compact
            // mode the page scroll already covers it.
            val footerModifier = if (!compact) {
                Modifier.heightIn(max = footerMaxHeight).verticalScroll(footerScroll)
            } else {
                Modifier
            }
            Surface(color = InUCarPalette.elevated) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    HorizontalDivider(color = InUCarPalette.separator)
                    // The Box centres the width-capped column, so the footer lines up with the
                    // body above it on wide screens.
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Column(
                            modifier = Modifier
                                .widthIn(max = InUCarLayout.contentMaxWidth)
                                .fillMaxWidth()
                                .then(footerModifier)
                                .padding(InUCarSpacing.pageInset),
                            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Caller-supplied controls replace the default button entirely.
                            // Without them, a Secondary button with the close label calls onBack.
                            if (controls != null) {
                                controls()
                            } else {
                                InUCarButton(
                                    stringResource(R.string.profil_tryon_guide_close),
                                    onBack,
                                    style = InUCarButtonStyle.Secondary,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The parameters are plain Ints, so nothing checks that title and body are string resources and
 * icon is a drawable.
 */
@Composable
private fun TryonRule(title: Int, body: Int, icon: Int) {
    InUCarCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is decorative, with a null description, because the title next to it
                // carries the meaning.
                Icon(
                    painter = painterResource(icon),
                    contentDescription = null,
                    tint = InUCarPalette.gold,
                    modifier = Modifier.size(InUCarSpacing.xl),
                )
                // weight(1f) gives the title the row width left after the icon, so long titles
                // wrap instead of pushing the icon off screen.
                Text(
                    stringResource(title),
                    modifier = Modifier.weight(1f).semantics { heading() },
                    color = InUCarPalette.gold,
                    style = InUCarType.heading,
                )
            }
            // The detail text sits below the icon row in secondary colour, spaced by the column's
            // small gap.
            Text(stringResource(body), color = InUCarPalette.secondaryText, style = InUCarType.body)
        }
    }
}
