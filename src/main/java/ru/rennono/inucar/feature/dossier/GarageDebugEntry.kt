package ru.rennono.inucar.feature.dossier

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ApplicationInfo

// The debug-only entries of the garage (classic dossier, fixtures): a debuggable build plus the
// launch extra that names the entry.

fun garageDebugEntry(context: Context, flag: String): Boolean {
    // Infix `and` binds tighter than `!=`, so this tests (flags and FLAG_DEBUGGABLE) != 0.
    val debuggable = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    if (!debuggable) return false
    // The composition context may be a ContextWrapper, so this walks baseContext until it finds an
    // Activity. With no Activity or no extra, requested stays false.
    val requested = generateSequence(context) { (it as? ContextWrapper)?.baseContext }
        .firstNotNullOfOrNull { it as? Activity }
        ?.intent
        ?.getBooleanExtra(flag, false) == true
    return garageDebugEntryAllowed(debuggable, requested)
}

/**
 * Debug entry needs both a debuggable build and an explicit request. Either one alone is refused.
 */
fun garageDebugEntryAllowed(debuggable: Boolean, requested: Boolean): Boolean =
    debuggable && requested
