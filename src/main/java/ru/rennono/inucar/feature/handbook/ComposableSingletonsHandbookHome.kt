/*
 * Holds three reusable composable lambdas for the handbook home: a loading placeholder card for
 * indexed lazy list items, a back-navigation icon and an error state. Each is created once, on
 * first access to the object.
 */
package ru.rennono.inucar.feature.handbook

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarCardSkeleton
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind

@Suppress("ktlint:standard:backing-property-naming")
internal object `ComposableSingletons$HandbookHomeKt` {
    // Backing fields for Compose lambda literals: do not rename.
    internal val `lambda$2030046729`: @Composable LazyItemScope.(Int) -> Unit =
        @Composable {
            run {
                // The Int item index is ignored, so every placeholder card looks the same.
                InUCarCardSkeleton(modifier = Modifier.fillMaxWidth().semantics {
                    // The indeterminate range tells accessibility services that the card marks
                    // loading with no known progress.
                    progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate
                })
            }
        }

    // Backing fields for Compose lambda literals: do not rename.
    internal val `lambda$1910809295`: @Composable () -> Unit =
        @Composable {
            run {
                // The icon carries a spoken label, so screen readers announce it instead of
                // skipping it.
                Icon(painter = painterResource(R.drawable.handbook_back), contentDescription = stringResource(R.string.handbook_back))
            }
        }

    // Backing fields for Compose lambda literals: do not rename.
    internal val `lambda$_1137357119`: @Composable LazyItemScope.() -> Unit =
        @Composable {
            run {
                // Title only, with no detail message.
                InUCarState(kind = InUCarStateKind.Error, title = stringResource(R.string.handbook_unavailable))
            }
        }
}
