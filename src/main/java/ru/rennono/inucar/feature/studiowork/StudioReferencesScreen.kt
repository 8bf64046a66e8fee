package ru.rennono.inucar.feature.studiowork

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import java.text.NumberFormat
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.ui.design.InUCarButton

/**
 * Returns a string resource id, not text, so callers resolve it in the current language.
 */
fun StudioServiceGroup.label(): Int = when (this) {
    StudioServiceGroup.filmParts -> R.string.sw_service_group_parts
    StudioServiceGroup.bodyProtection -> R.string.sw_service_group_body
    StudioServiceGroup.ceramicPolish -> R.string.sw_service_group_polish
    StudioServiceGroup.glass -> R.string.sw_service_group_glass
    StudioServiceGroup.interior -> R.string.sw_service_group_interior
    StudioServiceGroup.other -> R.string.sw_service_group_other
}

@Composable
private fun studioPriceLabel(service: StudioService): String =
    service.priceRubles?.let { amount ->
        val base = stringResource(R.string.sw_rubles, studioServiceAmount(amount))
        // Null priceRubles shows the no-price text; isFromPrice only wraps an existing amount.
        if (service.isFromPrice) stringResource(R.string.sw_service_from_price, base) else base
    } ?: stringResource(R.string.sw_service_without_price)

@Composable
private fun studioServiceAmount(amount: Long): String {
    val locale = AppLanguage.forConfiguration(LocalConfiguration.current).formatLocale
    // Keyed on locale so the formatter is rebuilt only on a language change; under an English
    // locale 1500000 becomes "1,500,000".
    return remember(locale) { NumberFormat.getIntegerInstance(locale) }.format(amount)
}

@Composable
fun StudioReferencesScreen(
    book: StudioBook,
    tier: StudioTier,
    state: StudioWorkspaceState,
    showArticlesInitially: Boolean = false,
) {
    var showArticles by rememberSaveable { mutableStateOf(showArticlesInitially) }
    // Null keeps the editor closed; an empty id opens it for a new service.
    var editedServiceId by rememberSaveable { mutableStateOf<String?>(null) }
    // The saved tab choice may still say articles after the tier loses finance, so it only counts
    // when finance is on.
    val effectiveShowArticles = tier.finance && showArticles

    StudioOrderPage(
        trailingControl = if (effectiveShowArticles) {
            null
        } else {
            {
                InUCarButton(
                    text = stringResource(R.string.sw_service_add),
                    onClick = { editedServiceId = "" },
                    enabled = state.editable && !state.busy,
                )
            }
        },
    ) {
        if (tier.finance) {
            StudioTabBar(
                labels = listOf(
                    stringResource(R.string.sw_services_title),
                    stringResource(R.string.sw_articles_title),
                ),
                selectedIndex = if (effectiveShowArticles) 1 else 0,
                onSelect = { index -> showArticles = index == 1 },
            )
        }

        if (effectiveShowArticles) {
            StudioArticlesScreen(book = book, state = state)
        } else if (book.services.isEmpty()) {
            StudioNoData(stringResource(R.string.sw_services_empty))
        } else {
            // Groups appear in enum declaration order, then by name with case-sensitive comparison
            // within a group.
            book.services
                .sortedWith(compareBy<StudioService>({ it.group.ordinal }, { it.name }))
                .forEach { service ->
                    StudioServiceRow(
                        service = service,
                        priceLabel = studioPriceLabel(service),
                        editable = state.editable,
                        onClick = { editedServiceId = service.id },
                    )
                }
            DarkActionButton(stringResource(R.string.sw_service_add), state.editable && !state.busy, fillWidth = true) {
                editedServiceId = ""
            }
        }
    }

    // On the articles tab the editor is hidden but editedServiceId is kept, so returning to
    // services reopens it.
    if (!effectiveShowArticles) {
        // An id with no matching service (e.g. "") opens the editor for a new service.
        editedServiceId?.let { id ->
            StudioServiceEditor(
                book.services.firstOrNull { it.id.equals(id, ignoreCase = true) },
                state,
            ) { editedServiceId = null }
        }
    }
}
