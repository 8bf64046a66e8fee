/*
 * Draws the header of a studio chat room in one of two layouts picked by the compact flag. The
 * compact layout is a single row: a close icon, the participant text, then an offer icon. The full
 * layout puts the close and offer text buttons in one row and the avatar with the participant in a
 * second row below it. The offer control appears only when canOffer is true, and enabled only
 * greys it out. Both layouts give it the same test tag, so tests can find it either way.
 */
package ru.rennono.inucar.feature.studiowork.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing

// Chat room header: the participant, the close control and the offer control,
// either in one compact row or with the actions above the participant.
@Composable
internal fun ChatRoomHeader(
    participant: String,
    subtitle: String,
    side: StudioChatSide,
    closeLabel: Int,
    onClose: () -> Unit,
    canOffer: Boolean,
    enabled: Boolean,
    compact: Boolean,
    onOffer: () -> Unit,
) = Column(Modifier.fillMaxWidth().background(InUCarPalette.canvas)) {
    // The compact row uses the smaller s inset, while the full layout uses pageInset.
    if(compact) Row(Modifier.fillMaxWidth().padding(horizontal=InUCarSpacing.s),horizontalArrangement=Arrangement.spacedBy(InUCarSpacing.s),verticalAlignment=Alignment.CenterVertically) {
        // closeLabel is a string resource id: it is the icon's content description here and the
        // visible button text at 47.
        IconButton(onClose,Modifier.size(InUCarLayout.minimumTarget)) { Icon(painterResource(R.drawable.handbook_back),stringResource(closeLabel),tint=InUCarPalette.gold) }
        // weight(1f) lets the participant take the width left by the fixed-size buttons, which
        // pushes the offer icon to the row end.
        ChatParticipant(participant,subtitle,Modifier.weight(1f),1)
        // An explicit tint sets the icon colour, so the disabled look comes from choosing
        // disabledText when enabled is false.
        if(canOffer)IconButton(onOffer,Modifier.size(InUCarLayout.minimumTarget).testTag("studio-chat-make-offer"),enabled){Icon(painterResource(android.R.drawable.ic_menu_edit),stringResource(R.string.w2_chat_offer_action),tint=if(enabled)InUCarPalette.gold else InUCarPalette.disabledText)}
    } else {
        Row(Modifier.fillMaxWidth().padding(horizontal=InUCarSpacing.pageInset),horizontalArrangement=Arrangement.spacedBy(InUCarSpacing.s),verticalAlignment=Alignment.CenterVertically){
            InUCarButton(stringResource(closeLabel),onClose,style=InUCarButtonStyle.Text)
            // weight(1f, fill=false) lets the offer button shrink into the width left after the
            // close button, but never stretch beyond its own size.
            if(canOffer)InUCarButton(stringResource(R.string.w2_chat_offer_action),onOffer,Modifier.weight(1f,fill=false).testTag("studio-chat-make-offer"),style=InUCarButtonStyle.Text,enabled=enabled)
        }
        Row(Modifier.fillMaxWidth().padding(horizontal=InUCarSpacing.pageInset,vertical=InUCarSpacing.s),horizontalArrangement=Arrangement.spacedBy(InUCarSpacing.m),verticalAlignment=Alignment.CenterVertically){
            ChatAvatar(participant,side)
            ChatParticipant(participant,subtitle,Modifier.weight(1f),2)
        }
    }
    // Drawn in both layouts, under whichever rows were shown.
    HorizontalDivider(color=InUCarPalette.separator)
}
