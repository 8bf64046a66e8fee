package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

// Round badge that displays a mark's number; hidden from accessibility services.
@Composable
private fun StudioMarkBadge(number: Int) {
    // Minimum size keeps one-digit numbers round; longer numbers widen it into a pill, since
    // CircleShape rounds by half the height. Background comes before padding so the padding is
    // colored too.
    Box(
        modifier = Modifier
            .sizeIn(minWidth = 36.dp, minHeight = 36.dp)
            .background(
                color = MaterialTheme.colorScheme.error,
                shape = CircleShape,
            )
            .padding(horizontal = InUCarSpacing.s)
            .clearAndSetSemantics { hideFromAccessibility() },
        contentAlignment = Alignment.Center,
    ) {
        // The onError color is the pair of the error background.
        Text(
            text = number.toString(),
            color = MaterialTheme.colorScheme.onError,
            style = InUCarType.dataMedium,
        )
    }
}
