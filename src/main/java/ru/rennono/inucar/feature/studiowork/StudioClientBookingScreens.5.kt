package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.unit.dp
import java.io.File
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

// Car registry row: the car's photo or icon, its title, plate, owner and looks/orders counts.
// With a large font scale the thumbnail is stacked above the details instead of beside them.
@Composable
internal fun StudioCarRegistryRow(car: StudioCar, owner: String?, photo: File?, orders: Int, looks: Int) {
    val shape = RoundedCornerShape(InUCarRadius.control)
    // At 1.35x font scale or more, the thumbnail moves above the details and grows slightly, so
    // scaled text keeps the full row width.
    val accessibleLayout = LocalDensity.current.fontScale >= 1.35f
    // The thumbnail is shared by both layouts and cleared from semantics, so screen readers skip
    // the image and read only the text details.
    val thumb: @Composable () -> Unit = {
        Box(
            Modifier.width(if (accessibleLayout) 92.dp else 80.dp).height(if (accessibleLayout) 68.dp else 64.dp)
                .clip(shape).background(InUCarPalette.raised).border(1.dp, InUCarPalette.border, shape)
                .clearAndSetSemantics { hideFromAccessibility() },
            contentAlignment = Alignment.Center,
        ) {
            // With no photo file, the vehicle icon fills the frame instead.
            if (photo == null) {
                Icon(painterResource(R.drawable.ic_vehicle), null, Modifier.size(InUCarSpacing.xxxl), tint = InUCarPalette.goldLight)
            } else {
                StudioCarPhoto(photo, Modifier.fillMaxSize(), ContentScale.Crop)
            }
        }
    }
    val details: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
            Text(studioCarTitle(car), style = InUCarType.heading)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
            ) {
                StudioPlate(car.plate)
                // A null or blank owner is left out entirely rather than shown as an empty label.
                if (!owner.isNullOrBlank()) Text(
                    owner,
                    Modifier.align(Alignment.CenterVertically),
                    color = InUCarPalette.secondaryText,
                    style = InUCarType.support,
                )
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
            ) {
                // Zero looks gets its own string instead of the plural form; looks is passed both
                // to pick the plural and as the format argument. The flag is true only for a
                // nonzero count.
                StudioCarCount(
                    if (looks == 0) stringResource(R.string.sw_car_no_looks)
                    else pluralStringResource(R.plurals.w3_orders_car_looks_count, looks, looks),
                    looks > 0,
                )
                StudioCarCount(studioOrdersCount(orders), orders > 0)
            }
        }
    }
    if (accessibleLayout) {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            thumb()
            details()
        }
    } else {
        Row(
            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            thumb()
            // The weight gives the details all width left after the thumbnail, so the FlowRows
            // wrap inside it instead of overflowing the row.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { details() }
        }
    }
}
