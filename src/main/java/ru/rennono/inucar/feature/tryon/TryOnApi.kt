package ru.rennono.inucar.feature.tryon

/** Upper limit for a source, in bytes (8 MiB). */
const val MaxSourceBytes = 8 * 1024 * 1024

/** Default two-argument suspending hook that yields nothing. */
internal val noResultHook: suspend (String, String) -> Any? = { _, _ -> null }
