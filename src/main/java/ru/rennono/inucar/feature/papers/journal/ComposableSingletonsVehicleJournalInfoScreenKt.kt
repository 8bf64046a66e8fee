/*
 * Holds the content of the vehicle journal info placeholder. It draws a 32dp gold lock icon, a
 * gold title from papers_journal_coming_soon and a description in the secondary text colour. The
 * caller supplies the ColumnScope that lays these out.
 */
package ru.rennono.inucar.feature.papers.journal

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarType

object ComposableSingletonsVehicleJournalInfoScreenKt {
    /**
     * The icon's contentDescription is null, so accessibility services skip it and read only the
     * two texts. Because this is a val in an object, one lambda instance is shared by every
     * caller.
     */
    internal val comingSoonContent: @Composable ColumnScope.() -> Unit =
        {
            Icon(
                painter = painterResource(R.drawable.papers_journal_lock),
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = InUCarPalette.gold,
            )
            Text(
                text = stringResource(R.string.papers_journal_coming_soon),
                color = InUCarPalette.gold,
                style = InUCarType.title,
            )
            Text(
                text = stringResource(R.string.papers_journal_coming_soon_description),
                color = InUCarPalette.secondaryText,
                style = InUCarType.support,
            )
        }
}
