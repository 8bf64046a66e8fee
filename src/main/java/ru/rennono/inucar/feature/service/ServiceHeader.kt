/*
 * Shows the title of the service reference as a text marked with heading semantics, so
 * accessibility tools can jump to it.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarType

/** Title of the service reference browser. */
@Composable
internal fun ServiceHeader() {
    Text(stringResource(R.string.service_hub_manual_reference), Modifier.semantics { heading() }, style = InUCarType.title)
}
