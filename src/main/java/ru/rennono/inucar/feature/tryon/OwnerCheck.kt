/*
 * Throws IllegalStateException via check when isCurrentOwner returns false for the given local
 * records and scope.
 */
package ru.rennono.inucar.feature.tryon

import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.ui.wiring.WiringScope

internal class OwnerCheck(
    private val local: LocalRecords,
    private val frame: WiringScope,
) {
    fun run() {
        check(isCurrentOwner(local, frame))
    }
}
