package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Composable-singleton lambda for the centred interior hub label of the
 * steering wheel screen.
 */
internal val steeringWheelLabelLambda: @Composable () -> Unit = {
    val text = stringResource(R.string.volna3_interior_hub)
    val modifier = Modifier.padding(horizontal = InUCarSpacing.s)
    Text(
        text = text,
        textAlign = TextAlign.Center,
        modifier = modifier,
        style = InUCarType.label,
    )
}
