/*
 * Renders two stateless chat cards for a studio conversation: an offer card with price, timing,
 * contents and send time, and a booking card with its time stamp. Callers supply every flag and
 * callback, and the cards only invoke onBook, onQuestion or onConfirm when a button is tapped.
 * Whether buttons appear depends purely on the flags passed in.
 */
package ru.rennono.inucar.feature.studiowork.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.currentAppLanguage
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

@Composable
internal fun ChatOfferCard(
    offer: ChatOffer,
    time: String,
    latest: Boolean,
    client: Boolean,
    canBook: Boolean,
    enabled: Boolean,
    onBook: () -> Unit,
    onQuestion: () -> Unit,
) {
    val language = currentAppLanguage()
    // The price is formatted once for the current app language, so the visible text and the spoken
    // label show the same figure.
    val price = language.rubles(offer.priceRubles)
    // The formatted price is inserted into a labelled string used as the accessibility description
    // of the latest offer.
    val priceLabel = stringResource(R.string.w2_chat_offer_price_label, price)
    InUCarCard(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)) {
            ChatHeading(R.string.w2_chat_offer_title)
            Text(
                text = price,
                // Only the latest offer's price is tagged and read out with its label.
                modifier =
                if (latest) {
                    Modifier
                        .testTag("studio-chat-price")
                        .clearAndSetSemantics {
                            contentDescription = priceLabel
                        }
                } else {
                    Modifier
                },
                style = InUCarType.dataLarge,
                color = InUCarPalette.gold,
            )
            ChatSeparator()
            ChatFact(stringResource(R.string.w2_chat_timing), offer.timing)
            ChatFact(stringResource(R.string.w2_chat_includes), offer.includes)
            ChatStamp(time)
            // Buttons appear only on the latest offer and only for the client; older offers and
            // studio viewers see a read-only card.
            if (latest && client) {
                // Booking also needs canBook, and enabled then only greys it out, whereas the
                // question button always shows and stays clickable.
                if (canBook) {
                    InUCarButton(stringResource(R.string.w2_chat_book), onBook, enabled = enabled)
                }
                InUCarButton(
                    stringResource(R.string.w2_chat_question),
                    onClick = onQuestion,
                    style = InUCarButtonStyle.Secondary,
                )
            }
        }
    }
}

/**
 * The confirm button is shown only to the studio; canConfirm disables it without hiding it.
 */
@Composable
internal fun ChatBookingCard(time: String, isStudio: Boolean, canConfirm: Boolean, onConfirm: () -> Unit) {
    InUCarCard(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            ChatHeading(R.string.w2_chat_booking)
            ChatStamp(time)
            if (isStudio) {
                InUCarButton(
                    text = stringResource(R.string.w2_chat_confirm_booking),
                    onClick = onConfirm,
                    style = InUCarButtonStyle.Secondary,
                    enabled = canConfirm,
                )
            }
        }
    }
}
