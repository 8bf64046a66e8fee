package ru.rennono.inucar.feature.europrotocol

import android.content.Context
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.ui.profile.ProfileIdentityStore

/** Читает сохранённое отображаемое имя аккаунта из локальных записей. */
internal fun storedName(local: LocalRecords, context: Context) = local.accountId
    ?.let { id -> ProfileIdentityStore(context).read(id).displayName }
