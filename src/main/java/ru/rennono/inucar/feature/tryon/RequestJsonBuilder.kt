package ru.rennono.inucar.feature.tryon

import okhttp3.Request

/** Default extra configuration for JSON requests: leaves the builder unchanged. */
internal val requestJsonNoExtras: Request.Builder.() -> Unit = {}
