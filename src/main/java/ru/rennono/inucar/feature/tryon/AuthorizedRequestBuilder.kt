package ru.rennono.inucar.feature.tryon

import okhttp3.Request

/** Default extra configuration for authorized requests: leaves the builder unchanged. */
internal val authorizedNoExtras: Request.Builder.() -> Unit = {}
