package ru.rennono.inucar.ui

import ru.rennono.inucar.data.AuthSessionResponse
import ru.rennono.inucar.data.InUCarApi

// Session refresh is delegated to the API client.
internal fun sessionRefresh(api: InUCarApi): suspend (String) -> AuthSessionResponse = api::refresh
