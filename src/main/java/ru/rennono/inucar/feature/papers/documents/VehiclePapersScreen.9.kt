/*
 * Renders a road paper's number as Compose text and gives screen readers a single spoken
 * description instead. Policies get a centred or left-aligned column with the series and a
 * wrapping row of number groups. Other types get one monospace line. The large flag only switches
 * alignment and sizes.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

// Draws a road paper's number with a spoken content description, in either the
// large or the compact layout. Policies also show their series above the grouped number.
@Composable
internal fun RoadNumber(type: RoadType, paper: RoadPaper, large: Boolean) {
  // An empty number renders nothing at all, including no description.
  if (paper.number.isEmpty()) return
  // The series is kept only for policies and only when non-blank, so it is null for registrations
  // even if the field exists.
  val series = paper.fields.textAt("series")?.takeIf { type == RoadType.POLICY && it.isNotBlank() }
  // listOfNotNull drops a null series, so series "AB" with number "123" is spoken as "AB 123", and
  // without a series just "123".
  val spoken = listOfNotNull(series, paper.number).joinToString(" ")
  val description =
      stringResource(
          if (type == RoadType.POLICY) R.string.papers_policy_spoken
          else R.string.papers_registration_spoken,
          spelledNumber(spoken),
      )
  if (type == RoadType.POLICY) {
    // clearAndSetSemantics hides the child texts from accessibility, so the series and groups are
    // announced once, as the description.
    Column(Modifier.fillMaxWidth().clearAndSetSemantics { contentDescription = description }, verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs), horizontalAlignment = if (large) Alignment.CenterHorizontally else Alignment.Start) {
      series?.let { Text(it, color = InUCarPalette.gold, fontSize = if (large) 27.sp else 19.sp, fontWeight = FontWeight.Bold) }
      FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m, if (large) Alignment.CenterHorizontally else Alignment.Start), verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
        // Each group is its own Text so FlowRow can wrap between groups on narrow widths.
        numberGroups(paper.number).forEach { Text(it, fontSize = if (large) 44.sp else 30.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Black) }
      }
    }
  } else {
    // Non-policy numbers are shown unsplit.
    Text(paper.number, modifier = Modifier.clearAndSetSemantics { contentDescription = description }, style = if (large) InUCarType.display else InUCarType.title, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
  }
}
