package ru.rennono.inucar.ui.profile

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarMediaSkeleton
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing

// Content of the vehicle identity header: either the photo with a gradient overlay and the
// vehicle names, or the avatar next to or above the names.
@Composable
private fun ProfileVehicleIdentityContent(
    forceCompact: Boolean,
    stacked: Boolean,
    identity: ProfileIdentity,
    language: AppLanguage,
    headerHeight: Dp,
    name: String,
    model: String,
    photo: Bitmap?,
    vehicle: Vehicle?,
    scope: BoxWithConstraintsScope,
) {
    // The header is wide only when at least four primary targets fit, and forceCompact always
    // disables it.
    val isWide = !forceCompact && scope.maxWidth >= InUCarLayout.primaryTarget * 4
    if (stacked) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Box(Modifier.fillMaxWidth().height(headerHeight), contentAlignment = Alignment.TopStart) {
                // Portrait photos are anchored to the bottom. Other photos use a bias of 0.4,
                // slightly below centre, before cropping.
                if (photo == null) InUCarMediaSkeleton(Modifier.matchParentSize())
                else Image(
                    photo.asImageBitmap(),
                    null,
                    Modifier.matchParentSize(),
                    alignment = if (photo.height > photo.width) Alignment.BottomCenter else BiasAlignment(0f, 0.4f),
                    contentScale = ContentScale.Crop,
                )
                if (isWide) {
                    // Starts at 0 until the names are first measured, so the first frame uses the
                    // clamped 0.86. The write from onSizeChanged then recomposes with the real
                    // height.
                    val textHeight = remember { mutableIntStateOf(0) }
                    val density = LocalDensity.current
                    val headerPx = with(density) { headerHeight.toPx() }
                    val gapPx = with(density) { InUCarSpacing.s.toPx() }
                    val fadeWidthPx = with(density) { InUCarSpacing.xxl.toPx() }
                    // Fraction of the header height where the overlay behind the names becomes opaque enough
                    val solidEnd = ((headerPx - textHeight.vehicleIdentityHeight() - gapPx + fadeWidthPx) / headerPx).coerceIn(0.41f, 0.86f)
                    // The clamp keeps the transparent stop (solidEnd minus 0.41) between 0 and
                    // 0.45. For example, a 600 px header, 120 px of text, a 16 px gap and a 64 px
                    // fade give 528/600 = 0.88, which clamps to 0.86, so the fade starts at 0.45.
                    Box(
                        Modifier.matchParentSize().background(
                            Brush.verticalGradient(
                                (solidEnd - 0.41f) to InUCarPalette.elevated.copy(alpha = 0f),
                                solidEnd to InUCarPalette.elevated.copy(alpha = 0.86f),
                                1f to InUCarPalette.elevated,
                            ),
                        ),
                    )
                    // The names sit over the bottom of the photo and report their height back, so
                    // the gradient turns opaque behind them.
                    ProfileVehicleNames(
                        name,
                        model,
                        true,
                        false,
                        Modifier
                            .align(Alignment.BottomStart)
                            .padding(horizontal = InUCarSpacing.l, vertical = InUCarSpacing.s)
                            .onSizeChanged { textHeight.vehicleIdentitySetHeight(it.height) },
                    )
                }
            }
            // When the header is narrow, the names go below the photo instead of over it.
            if (!isWide) ProfileVehicleNames(name, model, true, true, Modifier.padding(vertical = InUCarSpacing.m))
        }
    } else {
        val initial = identity.avatarInitial(language.formatLocale)
        if (!isWide) {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)) {
                ProfileAvatar(initial)
                ProfileVehicleNames(name, model, vehicle != null, true)
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m), verticalAlignment = Alignment.CenterVertically) {
                ProfileAvatar(initial)
                // The weight gives the names the row width left beside the avatar.
                ProfileVehicleNames(name, model, vehicle != null, false, Modifier.weight(1f))
            }
        }
    }
}

private fun MutableIntState.vehicleIdentityHeight(): Int = value

private fun MutableIntState.vehicleIdentitySetHeight(value: Int) {
    this.value = value
}
