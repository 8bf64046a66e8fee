/*
 * Checks whether a reminder owner belongs to the current session, and posts a local result notice
 * that records delivery only when the post succeeds.
 */
@file:JvmName("LocalResultNoticeKt")

package ru.rennono.inucar.feature.notifications

import ru.rennono.inucar.data.SessionState

fun reminderOwnerMatches(state: SessionState?, owner: String): Boolean =
  when (state) {
    is SessionState.Active -> owner == ReminderScheduler.accountScope(state.handle.accountId)
    is SessionState.SignedOut -> owner == "guest"
    else -> false
  }

fun acknowledgeLocalResult(
  permitted: Boolean,
  post: () -> Boolean,
  rememberDelivery: () -> Unit,
): Boolean {
  // Without permission nothing is posted and delivery is never recorded.
  if (!permitted) return false
  // A post refused by the system counts as not delivered.
  val posted = try {
    post()
  } catch (e: SecurityException) {
    false
  }
  if (posted) rememberDelivery()
  return posted
}
