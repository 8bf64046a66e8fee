/*
 * Holds a LocalRecords owner together with a map of local entries keyed by string.
 */
package ru.rennono.inucar.feature.studiowork

import ru.rennono.inucar.data.local.LocalEntry
import ru.rennono.inucar.data.local.LocalRecords

class StudioBookRevision(
    val owner: LocalRecords,
    val entries: Map<String, LocalEntry>,
)
