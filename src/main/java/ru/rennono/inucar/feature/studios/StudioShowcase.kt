/*
 * Builds the showcase section of a studio screen from two fixed resource lists: five drawable
 * photos and five fact strings. The cover reuses the first photo under a darkening gradient, with
 * a gold status badge in the top corner and the rating block pinned to the bottom. The gallery
 * scrolls through all the photos horizontally. The highlights and the messaging link hand their
 * surfaces to StudioInfoCard and StudioLinkButton, and the private rating block is drawn here only
 * by the cover, with onPhoto set to true.
 */
package ru.rennono.inucar.feature.studios

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Order matters here: the first entry becomes the cover image, and the gallery shows the photos in
 * this order. The list must stay non-empty, because first() throws on an empty list.
 */
private val showcasePhotos = listOf(
    R.drawable.studii_showcase_mgk_1,
    R.drawable.studii_showcase_mgk_2,
    R.drawable.studii_showcase_mgk_3,
    R.drawable.studii_showcase_mgk_4,
    R.drawable.studii_showcase_mgk_5
)

/**
 * Each id is resolved and shown as one line of body text, in list order.
 */
private val showcaseFacts = listOf(
    R.string.studios_showcase_fact_1,
    R.string.studios_showcase_fact_2,
    R.string.studios_showcase_fact_3,
    R.string.studios_showcase_fact_4,
    R.string.studios_showcase_fact_5
)

/** Hero-фото с золотым бейджем и рейтингом. */
@Composable
internal fun StudioShowcaseCover() {
    // Width fills the parent, and height follows the 1.6 ratio up to a 300dp cap; for example, a
    // 400dp width gives 400 / 1.6 = 250dp, which fits under the cap. Clipping at this level rounds
    // the image and the gradient alike.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 300.dp)
            .aspectRatio(1.6f)
            .clip(RoundedCornerShape(InUCarRadius.control)),
        contentAlignment = Alignment.TopStart
    ) {
        AsyncImage(
            model = showcasePhotos.first(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // It is drawn after the image, so it lies on top of it. The upper 30% stays transparent,
        // and it darkens toward the bottom to an 88% opaque scrim, which gives the rating text
        // there contrast.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0.30F to Color.Transparent,
                        1F to InUCarPalette.scrim.copy(alpha = 0.88F)
                    )
                )
        )
        // It keeps the Box's TopStart alignment, inset by the medium spacing.
        Surface(
            modifier = Modifier.padding(InUCarSpacing.m),
            shape = RoundedCornerShape(InUCarRadius.large),
            color = InUCarPalette.gold,
            contentColor = InUCarPalette.onAccent
        ) {
            Text(
                stringResource(R.string.studios_showcase_status),
                modifier = Modifier.padding(horizontal = InUCarSpacing.m, vertical = InUCarSpacing.xs),
                style = InUCarType.eyebrow
            )
        }
        // Only this child overrides the alignment, which puts the rating at the bottom-left over
        // the darkest part of the gradient.
        Column(
            modifier = Modifier.align(Alignment.BottomStart).padding(InUCarSpacing.l)
        ) {
            StudioShowcaseRating(onPhoto = true)
        }
    }
}

/** Горизонтальная лента фотографий студии. */
@Composable
internal fun StudioShowcaseGallery() {
    // It is resolved outside the semantics block because stringResource is composable and cannot
    // run inside that lambda. The row gets one description, while each image has none.
    val gallery = stringResource(R.string.studios_showcase_photos)
    LazyRow(
        modifier = Modifier.fillMaxWidth().semantics {
            contentDescription = gallery
        },
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)
    ) {
        // Drawable ids serve as item keys, so each id in showcasePhotos must be unique, as LazyRow
        // requires.
        items(showcasePhotos, key = { it }) { photo ->
            AsyncImage(
                model = photo,
                contentDescription = null,
                modifier = Modifier.width(250.dp).height(190.dp).clip(RoundedCornerShape(InUCarRadius.card)),
                contentScale = ContentScale.Crop
            )
        }
    }
}

/** Короткий список преимуществ на базе общей поверхности InUCar. */
@Composable
internal fun StudioShowcaseHighlights() {
    StudioInfoCard {
        // The facts are emitted as separate Text nodes with no separator.
        showcaseFacts.forEach { fact -> Text(stringResource(fact), style = InUCarType.body) }
    }
}

/** Ссылка на переписку в WhatsApp. */
@Composable
internal fun StudioShowcaseWhatsApp() {
    // The label and the target are fixed, and the Uri is parsed again on each composition.
    StudioLinkButton(R.string.studios_whatsapp, Uri.parse("https://wa.me/70000000000"))
}

/**
 * It emits two Text nodes without a container of its own, so the caller's Column stacks them. With
 * onPhoto true, both lines use the primary text color so they read on the gradient. With the
 * default of false, the heading is gold and the note uses the secondary color.
 */
@Composable
private fun StudioShowcaseRating(onPhoto: Boolean = false) {
    Text(
        stringResource(R.string.studios_showcase_rating),
        color = if (onPhoto) InUCarPalette.primaryText else InUCarPalette.gold,
        style = InUCarType.heading
    )
    Text(
        stringResource(R.string.studios_showcase_rating_note),
        color = if (onPhoto) InUCarPalette.primaryText else InUCarPalette.secondaryText,
        style = InUCarType.label
    )
}
