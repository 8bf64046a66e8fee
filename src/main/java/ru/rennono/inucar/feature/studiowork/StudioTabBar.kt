/*
 * Draws a wrapping row of chips, one per label, with the chip at selectedIndex shown as selected;
 * onSelect only ever receives an index other than the selected one, so the caller switches
 * segments without handling a repeat tap. A selectedIndex outside the labels leaves every chip
 * unselected.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarSpacing

// Segments of one page as chips; tapping the selected one does nothing.
@Composable
fun StudioTabBar(labels: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        labels.forEachIndexed { index, label ->
            FilterChip(
                selected = index == selectedIndex,
                onClick = { if (index != selectedIndex) onSelect(index) },
                label = { Text(label) },
                modifier = Modifier.heightIn(min = InUCarLayout.minimumTarget),
            )
        }
    }
}
