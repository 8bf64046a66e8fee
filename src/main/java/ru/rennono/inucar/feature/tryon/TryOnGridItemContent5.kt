/*
 * Draws one film row for each grid index and supplies its two callbacks. A tap applies the film to
 * the look through TryOnConfiguratorFilmAction5, and an optional samples action works on sampleId.
 * A row is selected when its film id is in chosen, and the contents of tiles decide whether it
 * gets a samples callback.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

class TryOnGridItemContent5(
    private val items: List<Film>,
    private val chosen: List<String>,
    private val onLook: (TryOnLook) -> Unit,
    private val look: TryOnLook,
    private val sampleId: MutableState<String?>,
    private val undo: MutableState<TryOnLook?>,
    private val tiles: State<Collection<String>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        i: Int,
    ) {
        val film = items[i]
        CatalogFilmRow(
            fallback = film.title,
            labelRu = film.displayName,
            film = film,
            selected = film.id in chosen,
            onClick = remember(onLook, look, film) {
                // This action is recreated only when onLook, look or film changes; undo is
                // captured but is not a remember key.
                TryOnConfiguratorFilmAction5(
                    onLook = onLook,
                    look = look,
                    film = film,
                    undo = undo,
                )
            },
            // Samples are offered only when the film has a preview tile.
            onSamples = if ("${film.id}.webp" in tiles.value) {
                remember(sampleId, film) {
                    TryOnConfiguratorSampleAction5(
                        sampleId = sampleId,
                        film = film,
                    )
                }
            } else {
                // Without a matching tile, the row gets no samples callback at all.
                null
            },
        )
    }
}
