package ru.rennono.inucar.feature.studiowork

import androidx.compose.runtime.Composable

/** The tiers a studio licence is sold in; any other tier string is no licence. */
private val studioLicensedTiers = setOf("lite", "standard", "max")

/**
 * Whether the studio shown is licensed: only inside the owner workspace, for a studio account of
 * a sold tier whose session is still the current owner's.
 */
@Composable
internal fun studioLicensed(): Boolean {
    val state = LocalStudioWorkspace.current ?: return false
    return state.studioTier in studioLicensedTiers && state.ownerCurrent
}

/** Writing needs the licence and a book this app version may write (format 1 or older). */
@Composable
internal fun studioWriteEnabled(licensed: Boolean): Boolean =
    licensed && LocalStudioWorkspace.current?.editable == true
