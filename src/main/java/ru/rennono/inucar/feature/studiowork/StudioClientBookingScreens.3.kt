package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarType

@Composable
internal fun StudioClientRegistryRow(
    client: StudioClient,
    cars: List<StudioCar>,
    orders: Int,
    spend: Long,
) {
    // Read here because rubles needs a Context inside the stats lambda.
    val context = LocalContext.current
    // A blank title falls back to the generic car label. A null plate is dropped from its entry by
    // listOfNotNull.
    val carEntries = cars.map { car ->
        car.title.ifBlank { stringResource(R.string.sw_car) } to studioPlateText(car.plate)
    }
    val noCar = stringResource(R.string.sw_client_no_car)
    // With no cars the joined text is empty, so the no-car label shows instead.
    val carsText = carEntries.joinToString { (title, plate) ->
        listOfNotNull(title, plate).joinToString(" \u00b7 ")
    }.ifBlank { noCar }
    // Spoken form of the cars, used for accessibility descriptions
    val plateSpeech = carEntries.map { (title, plate) ->
        listOfNotNull(title, plate?.let { studioSpokenPlate(it) }).joinToString(", ")
    }.joinToString().ifBlank { noCar }
    // Spend, order count and masked phone, aligned as the layout requests
    val stats: @Composable (Alignment.Horizontal) -> Unit = { alignment ->
        Column(horizontalAlignment = alignment) {
            // Zero or negative spend shows a dash in the secondary colour instead of a rouble
            // amount.
            Text(
                if (spend > 0L) rubles(context, spend) else "\u2014",
                color = if (spend > 0L) InUCarPalette.gold else InUCarPalette.secondaryText,
                style = InUCarType.dataMedium,
            )
            Text(studioOrdersCount(orders), color = InUCarPalette.gold, style = InUCarType.label)
            Text(
                studioMaskedPhone(client.phone),
                color = InUCarPalette.secondaryText,
                style = InUCarType.dataSmall,
            )
        }
    }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        StudioClientRegistryRowLayout(client, stats, plateSpeech, carsText)
    }
}
