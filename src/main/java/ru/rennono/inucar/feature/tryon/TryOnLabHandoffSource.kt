/*
 * Hands the chosen film over to the try-on, first saving the recoloured photo as a new draft when
 * there is one to pass along.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun tryOnLabHandoffSource(
    sourceName: String?,
    colored: Boolean,
    renderedPhoto: Bitmap?,
    onHandoff: (String, String?, String?) -> Unit,
    selectedFilm: Film,
    context: Context,
) {
    // A recoloured draft is made only when a source photo exists, recolouring is on and a render
    // is present. If any of these is missing, the coloured name is null, so with no source name no
    // draft is written even when colored is true.
    val coloredName = if (sourceName != null && colored && renderedPhoto != null)
        // JPEG encoding and caching of the draft both run on Dispatchers.IO.
        withContext(Dispatchers.IO) { tryOnLabPreview(context, renderedPhoto) }
    else null
    // Runs after the draft, if any, is stored, and passes the original source name unchanged.
    onHandoff(selectedFilm.id, sourceName, coloredName)
}

/** Keeps the recoloured photo as a draft; its name goes to the try-on. */
internal fun tryOnLabPreview(context: Context, bitmap: Bitmap): String = TryOnPhotos.cache(context, TryOnPhotos.jpeg(bitmap))
