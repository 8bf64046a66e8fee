/*
 * Keeps three reusable composable pieces for the vehicle market price card: a plain year label, an
 * error state meant as a lazy list item, and a small external link icon.
 */
package ru.rennono.inucar.feature.garage

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind

internal object ComposableSingletonsVehicleMarketPriceCardKt {
    internal val vehicleYearLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.vehicle_year))
    }

    /**
     * Because it is a LazyItemScope extension, it can only be placed inside a lazy list; it shows
     * the save retry text with the Error kind.
     */
    internal val priceErrorItem: @Composable LazyItemScope.() -> Unit = {
        InUCarState(InUCarStateKind.Error, stringResource(R.string.garage_save_retry))
    }

    /**
     * A null content description marks the icon as decorative, so accessibility services skip it.
     */
    internal val externalLinkIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.spravochniki_external),
            contentDescription = null,
            modifier = Modifier.size(InUCarSpacing.l),
        )
    }
}
