/*
 * Pairs an enabled flag with a suspending unlock call returning EuroUnlockResult.
 */
package ru.rennono.inucar.ui.wiring

import ru.rennono.inucar.feature.europrotocol.EuroUnlockResult

class DocumentsLock(
    val enabled: Boolean,
    val unlock: suspend () -> EuroUnlockResult,
)
