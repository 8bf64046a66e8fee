/*
 * Holds reusable composable content for the studio booking screen: week and month labels, previous
 * and next arrow glyphs, and a legend row. Each piece is a lambda stored in a field of one object,
 * so callers can pass the same instance rather than building a new lambda each time.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.hideFromAccessibility

import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

internal object ComposableSingletonsStudioBookingScreen {
  internal var `lambda-1`: @Composable () -> Unit = { Text(text = stringResource(id = R.string.sw_week)) }

  internal var `lambda-2`: @Composable () -> Unit = { Text(text = stringResource(id = R.string.sw_month)) }

  /**
   * The arrow's semantics are cleared and hidden, so a screen reader does not announce the bare
   * glyph character.
   */
  internal var `lambda-3`: @Composable () -> Unit = { Text(text = "‹", style = InUCarType.title, modifier = Modifier.clearAndSetSemantics {
    hideFromAccessibility()
  }) }

  internal var `lambda-4`: @Composable () -> Unit = { Text(text = "›", style = InUCarType.title, modifier = Modifier.clearAndSetSemantics {
    hideFromAccessibility()
  }) }

  /**
   * The FlowRowScope receiver lets legend items wrap onto new lines when the width runs out; the
   * two kind entries come first, then the heat scale.
   */
  internal var `lambda-5`: @Composable FlowRowScope.() -> Unit = {
    StudioBookingLegendKind(false)
    StudioBookingLegendKind(true)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)
    ) {
      Text(text = stringResource(id = R.string.w3_orders_booking_heat), style = InUCarType.label,
          color = InUCarPalette.secondaryText)
      // The repeat index starts at zero, so it + 1 passes levels 1, 2 and 3 to
      // studioBookingHeatFill, giving one swatch per level.
      repeat(3) {
        // CircleShape on a box of width m and height s gives an oval or pill when the two spacings
        // differ.
        Box(modifier = Modifier
          .size(width = InUCarSpacing.m, height = InUCarSpacing.s)
          .background(color = studioBookingHeatFill(it + 1), shape = CircleShape))
      }
    }
  }
}
