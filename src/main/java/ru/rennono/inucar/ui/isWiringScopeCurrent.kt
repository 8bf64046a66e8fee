/*
 * Forwards to the wiring scope's own isCurrent check and adds no conditions.
 */
package ru.rennono.inucar.ui

import ru.rennono.inucar.ui.wiring.WiringScope

private fun isWiringScopeCurrent(scope: WiringScope): Boolean = scope.isCurrent()
