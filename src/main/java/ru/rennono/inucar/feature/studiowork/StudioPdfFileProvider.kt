/*
 * A FileProvider that, when created, stores a Russian-resource context in its companion so
 * clientCaption can build captions without a Context. Calling clientCaption before onCreate has
 * run throws, because the lateinit field is still unset.
 */
package ru.rennono.inucar.feature.studiowork

import android.content.Context
import androidx.core.content.FileProvider
import java.time.Instant

class StudioPdfFileProvider : FileProvider() {
    override fun onCreate(): Boolean {
        pdfResources = checkNotNull(context).studioPdfRussian()
        return super.onCreate()
    }

    companion object {
        private lateinit var pdfResources: Context

        internal fun clientCaption(name: String, signedAt: Instant): String =
            pdfResources.studioPdfClientCaption(name, signedAt)
    }
}
