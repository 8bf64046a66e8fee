package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

// Registry row content: an avatar beside the client's name and a description, moving the extra
// content slot under the text when the row is narrow or the font scale is large.
@Composable private fun BoxWithConstraintsScope.StudioClientRegistryRowContent(client:StudioClient,content:@Composable (Alignment.Horizontal)->Unit,description:String,text:String){val large=maxWidth<InUCarLayout.entryMinimumWidth||LocalDensity.current.fontScale>=1.35f;Row(horizontalArrangement=Arrangement.spacedBy(InUCarSpacing.m),verticalAlignment=Alignment.CenterVertically){StudioClientAvatar(client.name,52.dp);Column(Modifier.weight(1f),verticalArrangement=Arrangement.spacedBy(InUCarSpacing.xs)){Text(client.name,style=InUCarType.heading);Text(text,Modifier.clearAndSetSemantics{contentDescription=description},maxLines=if(large)Int.MAX_VALUE else 2,overflow=TextOverflow.Ellipsis,style=InUCarType.support,color=InUCarPalette.secondaryText);if(large)content(Alignment.Start)};if(!large)content(Alignment.End)}}
