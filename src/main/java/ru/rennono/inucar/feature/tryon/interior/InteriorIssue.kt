/*
 * Enumerates issue kinds that InteriorFailure carries; renderInteriorOnline raises Offline.
 */
package ru.rennono.inucar.feature.tryon.interior

internal enum class InteriorIssue {
    Disabled,
    Selection,
    Photo,
    Failed,
    Expired,
    Processing,
    Busy,
    Unavailable,
    SignIn,
    Quota,
    Offline,
    Unknown,
}
