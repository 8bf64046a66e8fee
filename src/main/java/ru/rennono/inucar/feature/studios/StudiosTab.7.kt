/*
 * Renders one directory entry as a tappable card. It works out the place, a pluralized services
 * label and a non-negative minimum price, then picks a layout. Both layouts reuse those values,
 * and only the thumbnail layout passes the API on to StudioLogo.
 */
package ru.rennono.inucar.feature.studios

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.semantics.Role
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarThumbnailRow
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.inUCarBrandText

// Clickable card for a studio in the directory. It shows the studio's place, services count,
// minimum price and distance, switching between a showcase layout for recommended studios
// and a compact thumbnail layout.
@Composable
fun StudioDirectoryCard(studio: PublicStudio, api: StudiosApi, recommended: Boolean = false, onOpen: () -> Unit) {
    val place = studioPlace(studio)
    // A zero or negative count gives null, so neither layout shows a services label. The count is
    // passed twice: once to pick the plural form and once as the format argument.
    val servicesLabel = if (studio.servicesCount > 0) {
        pluralStringResource(R.plurals.studios_services_count, studio.servicesCount, studio.servicesCount)
    } else null
    // Negative prices are dropped as well as null ones. So -1 shows no price, while 0 is still
    // formatted by studioPrice with fromPrice set.
    val price = studio.minPriceRubles?.takeIf { it >= 0 }?.let { studioPrice(it, fromPrice = true) }
    // The whole card is the click target, and accessibility services announce it as a button.
    InUCarCard(modifier = Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onOpen)) {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s), horizontalAlignment = Alignment.Start) {
            if (recommended) {
                StudioShowcaseCover()
                Text(inUCarBrandText(studio.name), style = InUCarType.heading)
                // Blank place or hours text is skipped instead of leaving an empty line.
                if (place.isNotBlank()) Text(place, style = InUCarType.support, color = InUCarPalette.secondaryText)
                if (studio.hours.isNotBlank()) Text(studio.hours, style = InUCarType.support, color = InUCarPalette.secondaryText)
                StudioDistance(studio.distanceKm)
                Row(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s), verticalAlignment = Alignment.Top) {
                    if (price != null) Text(price, style = InUCarType.dataSmall, color = InUCarPalette.gold)
                    if (servicesLabel != null) Text(servicesLabel, style = InUCarType.label, color = InUCarPalette.secondaryText)
                }
            } else {
                // A blank place becomes a null subtitle, and a null price or services label is
                // passed through as a missing detail or badge.
                InUCarThumbnailRow(
                    title = studio.name,
                    subtitle = place.ifBlank { null },
                    detail = price,
                    badge = servicesLabel,
                    thumbnail = { StudioLogo(studio = studio, api = api, modifier = Modifier.fillMaxSize()) },
                )
                // Distance appears in both layouts; here it sits below the thumbnail row.
                StudioDistance(studio.distanceKm)
            }
        }
    }
}
