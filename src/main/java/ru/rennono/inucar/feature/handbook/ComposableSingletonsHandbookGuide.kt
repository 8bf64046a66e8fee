package ru.rennono.inucar.feature.handbook

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind

@Suppress("ktlint:standard:backing-property-naming")
internal object `ComposableSingletons$HandbookGuideKt` {
    // Backing fields for Compose lambda literals: do not rename.
    internal val `lambda$1078911076`: @Composable () -> Unit =
        @Composable {
            run {
                // A null contentDescription marks the icon as decorative, so accessibility
                // services skip it. The drawable comes from the platform android.R set, not from
                // app resources.
                Icon(painter = painterResource(android.R.drawable.ic_menu_search), contentDescription = null)
            }
        }

    // Backing fields for Compose lambda literals: do not rename.
    internal val `lambda$_705626049`: @Composable LazyItemScope.() -> Unit =
        @Composable {
            run {
                // The empty state has only a title, with no body line, for a search that matched
                // nothing.
                InUCarState(kind = InUCarStateKind.Empty, title = stringResource(R.string.handbook_b_no_matches))
            }
        }

    // Backing fields for Compose lambda literals: do not rename.
    internal val `lambda$_37793544`: @Composable () -> Unit =
        @Composable {
            run {
                Icon(painter = painterResource(R.drawable.rashody_insurance), contentDescription = null)
            }
        }

    // Backing fields for Compose lambda literals: do not rename.
    internal val `lambda$_883611275`: @Composable () -> Unit =
        @Composable {
            run {
                // The danger tint sets this phone icon apart from the default-tinted ones below.
                GuidePhoneIcon(tint = InUCarPalette.danger)
            }
        }

    // Backing fields for Compose lambda literals: do not rename.
    internal val `lambda$_931984641`: @Composable () -> Unit =
        @Composable {
            run {
                // This is the same content as the lambda further down, but each is a separate
                // field that its own call site references.
                GuidePhoneIcon()
            }
        }

    // Backing fields for Compose lambda literals: do not rename.
    internal val `lambda$975591305`: @Composable () -> Unit =
        @Composable {
            run {
                // onPrimary keeps the icon readable when it sits on a primary-coloured surface.
                GuidePhoneIcon(tint = MaterialTheme.colorScheme.onPrimary)
            }
        }

    // Backing fields for Compose lambda literals: do not rename.
    internal val `lambda$_1133057150`: @Composable () -> Unit =
        @Composable {
            run {
                GuidePhoneIcon()
            }
        }

    // Backing fields for Compose lambda literals: do not rename.
    internal val `lambda$_1264508398`: @Composable () -> Unit =
        @Composable {
            run {
                HandbookExternalIcon()
            }
        }

    // Backing fields for Compose lambda literals: do not rename.
    internal val `lambda$626815517`: @Composable LazyItemScope.() -> Unit =
        @Composable {
            run {
                // This is the intro text shown as a list item ahead of the links.
                HandbookSupporting(text = stringResource(R.string.handbook_links_intro))
            }
        }
}
