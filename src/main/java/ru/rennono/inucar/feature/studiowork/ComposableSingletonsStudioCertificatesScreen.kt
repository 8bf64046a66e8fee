/*
 * Holds reusable composable content for the studio certificates screen: an empty-state card and
 * labels for the amount and services certificate kinds. Each lambda sits in a field of one object,
 * so callers can pass the same instance.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarStateLayout

internal object ComposableSingletonsStudioCertificatesScreen {
  /**
   * The ColumnScope receiver places the card inside a Column, and it pairs the empty title with a
   * hint message.
   */
  internal var `lambda-1`: @Composable ColumnScope.() -> Unit = { InUCarState(kind =
      InUCarStateKind.Empty, title = stringResource(id = R.string.sw_certificate_empty),
      message = stringResource(id = R.string.sw_certificate_empty_hint), layout =
      InUCarStateLayout.Card) }

  /**
   * This amount-kind label and the services-kind label in lambda-3 form a pair of kind labels.
   */
  internal var `lambda-2`: @Composable () -> Unit = { Text(text = stringResource(id =
      R.string.sw_certificate_amount_kind)) }

  internal var `lambda-3`: @Composable () -> Unit = { Text(text = stringResource(id =
      R.string.sw_certificate_services_kind)) }
}
