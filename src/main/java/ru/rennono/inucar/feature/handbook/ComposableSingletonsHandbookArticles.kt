/*
 * Supplies three reusable composable lambdas for the handbook articles list: an error state, a
 * full-width card wrapping that error state, and a heading row with an external-link icon. The
 * card reads the error lambda from its sibling field and passes it as the card content. Each field
 * is built once, on first access to the object, and the same instance is reused on every
 * composition.
 */
package ru.rennono.inucar.feature.handbook

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

@Suppress("ktlint:standard:backing-property-naming")
internal object `ComposableSingletons$HandbookArticlesKt` {
    // Backing fields for Compose lambda literals: do not rename.
    internal val `lambda$1637429998`: @Composable ColumnScope.() -> Unit =
        @Composable {
            run {
                // Shows both a title and a detail message, each resolved from resources during
                // composition.
                InUCarState(kind = InUCarStateKind.Error, title = stringResource(R.string.handbook_articles_error), message = stringResource(R.string.handbook_articles_error_detail))
            }
        }

    // Backing fields for Compose lambda literals: do not rename.
    internal val `lambda$_1286446020`: @Composable LazyItemScope.() -> Unit =
        @Composable {
            run {
                // The sibling field is read when this lambda runs, not when the object is built,
                // so the order of the fields does not matter.
                InUCarCard(modifier = Modifier.fillMaxWidth(), content = `lambda$1637429998`)
            }
        }

    // Backing fields for Compose lambda literals: do not rename.
    internal val `lambda$32943261`: @Composable ColumnScope.() -> Unit =
        @Composable {
            run {
                // The minimum height keeps the row at least one touch target tall even when the
                // heading is short.
                Row(modifier = Modifier.fillMaxWidth().heightIn(min = InUCarLayout.minimumTarget), horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s), verticalAlignment = Alignment.CenterVertically) {
                    run {
                        // weight(1f) gives the heading all the width left over, which pushes the
                        // icon to the end edge.
                        Text(text = stringResource(R.string.handbook_articles_all), modifier = Modifier.weight(1.0f), style = InUCarType.heading)
                        HandbookExternalIcon()
                    }
                }
            }
        }
}
