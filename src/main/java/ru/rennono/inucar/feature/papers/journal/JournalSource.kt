/*
 * Pairs a source name with its already parsed HttpUrl.
 */
package ru.rennono.inucar.feature.papers.journal

import okhttp3.HttpUrl

data class JournalSource(val name: String, val url: HttpUrl)
