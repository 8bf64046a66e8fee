/*
 * Predicate object that reports whether a value is an Activity.
 */
package ru.rennono.inucar.feature.tryon

import android.app.Activity

internal object TryOnLabActivityFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean = value is Activity
}
