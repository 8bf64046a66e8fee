package ru.rennono.inucar.ui

import ru.rennono.inucar.data.InUCarApi

// Session logout is delegated to the API client.
internal fun sessionLogout(api: InUCarApi): suspend (String) -> Unit = api::logout
