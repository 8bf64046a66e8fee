/*
 * Compose pieces for a studio chat room: a day separator label and a card that summarises a linked
 * request. ChatRequestCard joins the status, repair type and system into a subtitle and passes it,
 * with the vehicle as title, to ChatParticipant. Its button opens the request through
 * StudioChatStore. On success it records the returned ID as pending in the store; on failure it
 * sets a notice instead.
 */
package ru.rennono.inucar.feature.studiowork.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import java.time.LocalDate
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Shows the title as an accessibility heading with an optional secondary line. Both lines are cut
 * at maxLines with an ellipsis.
 */
@Composable
private fun ChatParticipant(
  participant: String,
  subtitle: String,
  modifier: Modifier,
  maxLines: Int,
) {
  Column(
    modifier = modifier,
    verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
  ) {
    Text(
      participant,
      style = InUCarType.heading,
      maxLines = maxLines,
      overflow = TextOverflow.Ellipsis,
      modifier = Modifier.semantics { heading() },
    )
    // An empty subtitle adds no Text, so the column has no blank row and no extra spacedBy gap.
    if (subtitle.isNotEmpty()) {
      Text(
        subtitle,
        style = InUCarType.support,
        color = InUCarPalette.secondaryText,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
      )
    }
  }
}

@Composable
internal fun ChatDayLabel(
  day: LocalDate,
  today: LocalDate,
  language: AppLanguage,
) {
  // LocalDate.MIN marks an entry without a day
  if (day == LocalDate.MIN) return
  // The branches are matched by equality. A day equal to today gives the today string, the day
  // before gives the yesterday string, and any other day falls back to the language's long date
  // format.
  val label = when (day) {
    today -> stringResource(R.string.w2_chat_today)
    today.minusDays(1) -> stringResource(R.string.w2_chat_yesterday)
    else -> language.longDate(day)
  }
  ChatStamp(
    label,
    modifier = Modifier
      .semantics { heading() }
      .background(InUCarPalette.raised, CircleShape)
      .padding(horizontal = InUCarSpacing.m, vertical = InUCarSpacing.xs),
  )
}

@Composable
internal fun ChatRequestCard(
  store: StudioChatStore,
  dialog: String,
  thread: ChatThread,
  details: ChatRequestDetails,
) {
  InUCarCard(modifier = Modifier.fillMaxWidth()) {
    // The scope is tied to this composition, so leaving it cancels an open call still in flight.
    val scope = rememberCoroutineScope()
    Column(
      modifier = Modifier.padding(InUCarSpacing.m),
      verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
    ) {
      ChatParticipant(
        participant = thread.vehicle,
        subtitle = buildList {
          // Each part is added only when non-empty, so the join never doubles separators. Status
          // and system with an empty repair type give "status · system". All three empty give "",
          // which ChatParticipant then hides.
          details.status.localizedLabel().takeIf { it.isNotEmpty() }?.let(::add)
          details.request.repairType.localizedLabel().takeIf { it.isNotEmpty() }
            ?.let(::add)
          store.requestSystem(details.request).takeIf { it.isNotEmpty() }
            ?.let(::add)
        }.joinToString(" · "),
        modifier = Modifier,
        maxLines = 2,
      )
      InUCarButton(
        onClick = {
          scope.launch {
            // Returns a Result, handled by the two callbacks below. The store is updated only
            // after the call completes.
            store.openRequestFromChat(details.request)
              .onSuccess { requestID ->
                store.setPendingRequestID(requestID)
              }
              .onFailure { error ->
                store.setNotice(errorMessage(error))
              }
          }
        },
        modifier = Modifier.fillMaxWidth(),
      ) {
        Text(stringResource(R.string.w2_open_request))
      }
    }
  }
}
