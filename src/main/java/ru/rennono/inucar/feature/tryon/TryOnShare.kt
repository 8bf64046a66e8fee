/*
 * Supports sharing a try-on result link. It classifies network failures as offline, checks whether
 * a link has expired, and builds a plain-text send chooser. TryOnShareResult draws the share
 * button, progress and error state from a TryOnShareStatus. TryOnShareSheet shows the URL in a
 * bottom sheet and hands the user's choice to the onChoose or onDismiss callbacks.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextDirection
import java.net.SocketException
import java.net.UnknownHostException
import java.time.Instant
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Only these two exception types count as offline; every other throwable is reported as a general
 * failure by the caller's own mapping.
 */
fun isTryOnOffline(error: Throwable): Boolean =
  error is UnknownHostException || error is SocketException

internal fun TryOnShareLink.unexpired(now: Instant = Instant.now()): Boolean {
  // A link without an expiry timestamp is treated as valid forever.
  val expiresAt = expiresAt ?: return true
  // The comparison is strict, so a link expiring exactly at now counts as expired; an unparseable
  // timestamp also yields false instead of throwing.
  return runCatching { Instant.parse(expiresAt).isAfter(now) }.getOrDefault(false)
}

/**
 * For message "Look" the payload is "Look", a newline, then the URL.
 */
fun tryOnSharePayload(message: String, link: TryOnShareLink): String =
  "$message\n${link.url}"

/**
 * The chooser lets the user pick the target app for the text payload, with title shown as its
 * heading.
 */
fun tryOnShareChooser(title: String, message: String, link: TryOnShareLink): Intent =
  Intent.createChooser(
    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(
      Intent.EXTRA_TEXT,
      tryOnSharePayload(message, link),
    ),
    title,
  )

@Composable
fun TryOnShareResult(
  state: TryOnShareStatus,
  canShare: Boolean,
  canCancel: Boolean,
  onShare: () -> Unit,
  onCancel: () -> Unit,
) {
  // The button stays disabled while waiting even when canShare is true, so a second share request
  // cannot start; its label switches to the preparing text.
  InUCarButton(
    stringResource(if (state.waiting) R.string.tryon_share_preparing else R.string.tryon_share),
    onShare,
    Modifier.fillMaxWidth().testTag("cloud-garage-share"),
    InUCarButtonStyle.Secondary,
    enabled = canShare && !state.waiting,
  )
  if (state.waiting) {
    InUCarState(
      InUCarStateKind.Loading,
      stringResource(R.string.tryon_share_waiting_detail),
    )
    // Cancel appears only while waiting and only if the caller allows it.
    if (canCancel) {
      InUCarButton(stringResource(R.string.tryon_cancel), onCancel, style = InUCarButtonStyle.Text)
    }
  }
  // The error is a string resource id, and two specific ids choose the Offline and Empty visuals.
  state.error?.let { error ->
    InUCarState(
      when (error) {
        R.string.volna2_render_share_offline -> InUCarStateKind.Offline
        R.string.tryon_share_unavailable -> InUCarStateKind.Empty
        else -> InUCarStateKind.Error
      },
      stringResource(error),
    )
  }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TryOnShareSheet(link: TryOnShareLink, onChoose: () -> Unit, onDismiss: () -> Unit) {
  val title = stringResource(R.string.tryon_share)
  // Skipping the partial state opens the sheet fully; paneTitle announces the sheet to
  // accessibility services.
  ModalBottomSheet(
    onDismissRequest = onDismiss,
    sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    modifier = Modifier.semantics { paneTitle = title },
  ) {
    Column(
      Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = InUCarSpacing.pageInset, vertical = InUCarSpacing.l),
      verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
      horizontalAlignment = Alignment.Start,
    ) {
      SelectionContainer {
        // The URL is selectable for copying and forced left-to-right so it reads correctly in
        // right-to-left locales.
        Text(
          link.url,
          modifier = Modifier.fillMaxWidth().testTag("render-share-url"),
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = InUCarType.support.copy(textDirection = TextDirection.Ltr),
        )
      }
      InUCarButton(title, onChoose, Modifier.fillMaxWidth())
      // Cancel calls the same onDismiss as swiping the sheet away.
      InUCarButton(stringResource(R.string.tryon_cancel), onDismiss, Modifier.fillMaxWidth(), InUCarButtonStyle.Text)
    }
  }
}
