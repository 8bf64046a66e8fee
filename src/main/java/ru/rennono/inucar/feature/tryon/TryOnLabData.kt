/*
 * Wraps local records and builds one projects object from them when constructed.
 */
package ru.rennono.inucar.feature.tryon

import ru.rennono.inucar.data.local.LocalRecords

class TryOnLabData(val records: LocalRecords) {
    val projects: TryOnProjects = TryOnProjects(records)
}
