/*
 * Method reference that reads a local entry's sync record, possibly null.
 */
package ru.rennono.inucar.data.local

import ru.rennono.inucar.data.sync.SyncRecord

private val registerPrivateOriginalsRecord: (LocalEntry) -> SyncRecord? = LocalEntry::record
