package ru.rennono.inucar.feature.tryon

import android.content.Context

// Only non-empty drafts smaller than 8 MiB are read.
internal fun readDraftBytes(context: Context, name: String): ByteArray? =
    TryOnPhotos.draft(context, name)?.takeIf { it.length() in 1L until 8_388_608L }?.readBytes()
