package ru.rennono.inucar.feature.handbook

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.GarageLoadingSkeleton
import ru.rennono.inucar.ui.design.InUCarSpacing

@Suppress("ktlint:standard:backing-property-naming")
internal object `ComposableSingletons$HandbookPaintKt` {
    // Backing fields for Compose lambda literals: do not rename.
    internal val `lambda$678490177`: @Composable LazyItemScope.() -> Unit =
        @Composable {
            run {
                // The two texts are stacked start-aligned with xs spacing. Their order as written
                // is their reading order.
                Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs), horizontalAlignment = Alignment.Start) {
                    run {
                        HandbookSupporting(text = stringResource(R.string.handbook_paint_body))
                        HandbookSupporting(text = stringResource(R.string.handbook_paint_intro))
                    }
                }
            }
        }

    // Backing fields for Compose lambda literals: do not rename.
    internal val `lambda$_482978618`: @Composable LazyItemScope.() -> Unit =
        @Composable {
            run {
                // PaintSaveError is shown in two list positions. Each position has its own field,
                // and the other is at the end of this object.
                PaintSaveError()
            }
        }

    // Backing fields for Compose lambda literals: do not rename.
    internal val `lambda$1342190554`: @Composable () -> Unit =
        @Composable {
            run {
                // The Text-only lambdas without a receiver are slot content, such as labels, and
                // not list items.
                Text(text = stringResource(R.string.handbook_paint_search_field))
            }
        }

    // Backing fields for Compose lambda literals: do not rename.
    internal val `lambda$674239407`: @Composable LazyItemScope.() -> Unit =
        @Composable {
            run {
                // This is the loading placeholder while paint storage is read. It is a
                // LazyItemScope lambda, so it renders as a list item.
                PaintStorageLoading()
            }
        }

    // Backing fields for Compose lambda literals: do not rename.
    internal val `lambda$_1253433998`: @Composable LazyItemScope.() -> Unit =
        @Composable {
            run {
                // This reuses the shared garage loading skeleton rather than a paint-specific
                // placeholder.
                GarageLoadingSkeleton()
            }
        }

    // Backing fields for Compose lambda literals: do not rename.
    internal val `lambda$_1967071627`: @Composable LazyItemScope.() -> Unit =
        @Composable {
            run {
                // This heading opens the manual-entry section, and its detail text follows below.
                HandbookHeading(stringResource(R.string.handbook_paint_manual_heading))
            }
        }

    // Backing fields for Compose lambda literals: do not rename.
    internal val `lambda$_2073829370`: @Composable () -> Unit =
        @Composable {
            run {
                Text(text = stringResource(R.string.handbook_paint_make))
            }
        }

    // Backing fields for Compose lambda literals: do not rename.
    internal val `lambda$215647047`: @Composable () -> Unit =
        @Composable {
            run {
                Text(text = stringResource(R.string.handbook_paint_code))
            }
        }

    // Backing fields for Compose lambda literals: do not rename.
    internal val `lambda$_1789843832`: @Composable () -> Unit =
        @Composable {
            run {
                Text(text = stringResource(R.string.handbook_paint_name))
            }
        }

    // Backing fields for Compose lambda literals: do not rename.
    internal val `lambda$395368816`: @Composable LazyItemScope.() -> Unit =
        @Composable {
            run {
                HandbookSupporting(text = stringResource(R.string.handbook_paint_manual_detail))
            }
        }

    // Backing fields for Compose lambda literals: do not rename.
    internal val `lambda$_1784222832`: @Composable LazyItemScope.() -> Unit =
        @Composable {
            run {
                PaintSaveError()
            }
        }
}
