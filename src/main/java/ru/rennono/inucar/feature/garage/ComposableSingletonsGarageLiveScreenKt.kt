/*
 * Holds two fixed composable lambdas for the garage live screen: a loading state card body whose
 * title and offline message come from string resources, and a flow row pairing the mode label in
 * gold stamp type with the duration. Neither lambda takes parameters, so each renders the same
 * text on every call.
 */
package ru.rennono.inucar.feature.garage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

/**
 * As an object, each val is built once on first access, and every caller gets that same lambda
 * instance.
 */
internal object ComposableSingletonsGarageLiveScreenKt {
    // Card body shown while the live round is being loaded.
    internal val liveLoadingContent: @Composable ColumnScope.() -> Unit = {
        InUCarState(
            InUCarStateKind.Loading,
            stringResource(R.string.garage_live_loading),
            message = stringResource(R.string.garage_live_offline),
        )
    }

    // Mode label and round duration shown side by side.
    @OptIn(ExperimentalLayoutApi::class)
    internal val liveModeContent: @Composable FlowRowScope.() -> Unit = {
        Text(stringResource(R.string.garage_live_mode), color = InUCarPalette.gold, style = InUCarType.stamp)
        Text(stringResource(R.string.garage_live_duration), style = InUCarType.support)
    }
}
