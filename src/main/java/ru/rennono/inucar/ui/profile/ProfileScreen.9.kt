package ru.rennono.inucar.ui.profile

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.ui.Screen
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

@Composable
fun ProfileMenuDivider() {
    HorizontalDivider(color = InUCarPalette.separator)
}

@Composable
private fun ProfileWallet(account: Screen.Account, language: AppLanguage) {
    val wallet = account.wallet
    val allowance = wallet?.allowance
    // An allowance takes over the whole block. The early return below keeps the render-count text
    // and its notes from showing as well.
    if (allowance != null) {
        Column(
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(
                    R.string.profil_daily_quota,
                    allowance.dailyLeft,
                    allowance.dailyTotal,
                ),
                modifier = Modifier.semantics {
                    // A polite live region makes screen readers announce quota changes without
                    // interrupting current speech.
                    liveRegion = LiveRegionMode.Polite
                },
                color = InUCarPalette.gold,
                style = InUCarType.heading,
            )
            Text(
                text = stringResource(R.string.profil_bonus_quota, allowance.bonus),
                color = InUCarPalette.secondaryText,
                style = InUCarType.support,
            )
            // The empty note needs both pools at zero, since bonus quota can still be spent after
            // the daily quota runs out.
            if (allowance.dailyLeft == 0 && allowance.bonus == 0) {
                ProfileNote(R.string.profil_daily_empty)
            }
            val context = LocalContext.current
            // Keyed on allowance and context, so the click handler picks up a new invite link
            // instead of sharing a stale one.
            val onInvite = remember(allowance, context) {
                {
                    val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, allowance.inviteLink)
                    context.startActivity(Intent.createChooser(intent, null))
                }
            }
            InUCarButton(
                text = stringResource(R.string.profil_invite_friend),
                onClick = onInvite,
                style = InUCarButtonStyle.Secondary,
            )
        }
        return
    }
    // The order is known wallet, then loading, then unknown.
    val text = wallet?.let {
        stringResource(
            R.string.profil_quota,
            pluralStringResource(
                R.plurals.profil_quota_amount,
                it.rendersLeft,
                language.integer(it.rendersLeft),
            ),
        )
    } ?: if (account.walletLoading) {
        stringResource(R.string.profil_quota_loading, stringResource(R.string.profil_quota_title))
    } else {
        stringResource(R.string.profil_quota_unknown)
    }
    Text(
        text = text,
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        color = InUCarPalette.secondaryText,
        style = InUCarType.body,
    )
    // A null wallet makes this comparison false, so no empty note shows.
    if (wallet?.rendersLeft == 0) ProfileNote(R.string.profil_quota_empty)
    // No error note shows while the wallet is still loading.
    if (wallet == null && !account.walletLoading) ProfileNote(R.string.profil_quota_unavailable)
}
