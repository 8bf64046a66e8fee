/*
 * Decides whether the try-on lab may open. Only a debuggable build qualifies, and then either the
 * stored "tryon-lab" preference must be on or the hosting Activity's intent must carry
 * TRYON_DEVELOPER_MODE set to "1". canOpenTryOnLab combines the build flag, the stored flag and
 * that extra.
 */
package ru.rennono.inucar.feature.tryon

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ApplicationInfo

/** The "tryon-lab" preference that unlocks the lab in a debuggable build. */
internal const val LabDeveloperSetting = "developer-mode"

/**
 * For example, debug=true with unlocked=false and fixture "1" gives true, while debug=false gives
 * false whatever the other two are.
 */
fun tryOnLabChannel(debug: Boolean, unlocked: Boolean, developerFixture: String? = null): Boolean =
    debug && (unlocked || developerFixture == "1")

/** Лаборатория доступна только в отлаживаемой сборке. */
fun Context.isTryOnLabDebug(): Boolean =
    applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

/** Разворачивает цепочку ContextWrapper до первой Activity. */
fun Context.tryOnLabActivity(): Activity? =
    generateSequence(this) { (it as? ContextWrapper)?.baseContext }
        .filterIsInstance<Activity>()
        .firstOrNull()

fun Context.tryOnLabUnlocked(): Boolean =
    isTryOnLabDebug() &&
        getSharedPreferences("tryon-lab", Context.MODE_PRIVATE).getBoolean(LabDeveloperSetting, false)

fun Context.setTryOnLabUnlocked(enabled: Boolean) {
    // Outside a debuggable build nothing is written. Any value already stored is ignored anyway,
    // because tryOnLabUnlocked checks the build flag first.
    if (!isTryOnLabDebug()) return
    getSharedPreferences("tryon-lab", Context.MODE_PRIVATE).edit().putBoolean(LabDeveloperSetting, enabled).apply()
}

/**
 * The Activity lookup follows the ContextWrapper chain. With no Activity, or no such extra, only
 * the stored preference can unlock the lab.
 */
fun Context.canOpenTryOnLab(): Boolean =
    isTryOnLabDebug() &&
        tryOnLabChannel(
            true,
            tryOnLabUnlocked(),
            tryOnLabActivity()?.intent?.getStringExtra("TRYON_DEVELOPER_MODE"),
        )
