/*
 * Adapts a studio directory blocklist into a suspend call returning its set.
 */
package ru.rennono.inucar.ui.wiring

import ru.rennono.inucar.feature.studios.StudioDirectoryBlocklist

private class BlocklistRead(private val blocklist: StudioDirectoryBlocklist) {
    suspend operator fun invoke(): Set<String> = blocklist.read()
}
