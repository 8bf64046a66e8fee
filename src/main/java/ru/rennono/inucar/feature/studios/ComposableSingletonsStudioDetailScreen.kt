/*
 * Stores reusable composable lambdas for the studio detail screen. Some are lazy-list item bodies
 * (loading skeleton, removed status, gallery, action pair, highlights); others are slot content
 * such as icons and short labels. Each lambda is a single value held in an object, so every
 * composition gets the same instance. The action-pair item builds on two other stored lambdas
 * instead of creating new ones.
 */
package ru.rennono.inucar.feature.studios

import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarSkeleton
import ru.rennono.inucar.ui.design.InUCarType

object ComposableSingletonsStudioDetailScreen {
    // Skeleton placeholder that politely announces the loading state.
    internal val loadingLambda: @Composable LazyItemScope.() -> Unit = {
        val loading = stringResource(R.string.studios_detail_loading)
        InUCarSkeleton(
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp)
                .clearAndSetSemantics {
                    // clearAndSetSemantics drops any semantics from inside the skeleton, so
                    // accessibility services read only this loading string.
                    contentDescription = loading
                    // A polite live region announces the change once the current speech ends,
                    // without interrupting it.
                    liveRegion = LiveRegionMode.Polite
                },
        )
    }

    /**
     * Only this icon carries a spoken description, so it is the sole label accessibility services
     * get for the back control.
     */
    internal val backIconLambda: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.handbook_back),
            contentDescription = stringResource(R.string.studios_back_to_catalog),
        )
    }

    // Decorative glyph, hidden from accessibility services.
    internal val ellipsisLambda: @Composable () -> Unit = {
        Text("\u22ef", modifier = Modifier.clearAndSetSemantics { }, style = InUCarType.title)
    }

    internal val reportTextLambda: @Composable () -> Unit = { Text(stringResource(R.string.studios_report)) }

    internal val blockTextLambda: @Composable () -> Unit = { Text(stringResource(R.string.studios_block)) }

    internal val blockNoteLambda: @Composable () -> Unit = { Text(stringResource(R.string.studios_block_note)) }

    /**
     * The label and explanation are passed as resource ids, and StudioStatus resolves them.
     */
    internal val removedStatusLambda: @Composable LazyItemScope.() -> Unit = {
        StudioStatus(
            label = R.string.studios_removed,
            explanation = R.string.studios_removed_explanation,
        )
    }

    internal val showcaseGalleryLambda: @Composable LazyItemScope.() -> Unit = {
        StudioShowcaseGallery()
    }

    internal val callIconLambda: @Composable () -> Unit = {
        StudioDetailIcon(android.R.drawable.ic_menu_call)
    }

    internal val mapIconLambda: @Composable () -> Unit = {
        StudioDetailIcon(android.R.drawable.ic_menu_mapmode)
    }

    internal val whatsAppLambda: @Composable () -> Unit = { StudioShowcaseWhatsApp() }

    /**
     * The address is parsed inside the lambda, so Uri.parse runs again each time this content is
     * composed.
     */
    internal val websiteLinkLambda: @Composable () -> Unit = {
        StudioLinkButton(R.string.studios_website, Uri.parse("https://studio.example"))
    }

    /**
     * The two slot lambdas are read only when this item composes, after the object has set all its
     * fields.
     */
    internal val actionPairLambda: @Composable LazyItemScope.() -> Unit = {
        StudioActionPair(whatsAppLambda, websiteLinkLambda)
    }

    internal val highlightsLambda: @Composable LazyItemScope.() -> Unit = {
        StudioShowcaseHighlights()
    }
}
