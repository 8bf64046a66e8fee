/*
 * Method reference that reads a local entry's nullable sync record.
 */
package ru.rennono.inucar.data.local

import ru.rennono.inucar.data.sync.SyncRecord

private val activeRecordsRecord: (LocalEntry) -> SyncRecord? = LocalEntry::record
