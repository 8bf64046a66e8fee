/*
 * Holds the built-in reference data for studio work as string resource IDs: starter services
 * tagged with a StudioServiceGroup, earlier names for three of them, default income and expense
 * articles, and two money accounts. These are turned into model objects or display text. One
 * StudioReferenceNames, built on first use from whatever Context arrives and kept in a file-level
 * variable, resolves the names for every function here. The builders store canonicalName results.
 * The composable display functions swap a stored name for the current string resource only when
 * the record matches a default, and otherwise show the stored text unchanged.
 */
package ru.rennono.inucar.feature.studiowork

import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R

/**
 * Filled by studioReferenceNames and never cleared here, so every later call reuses the instance
 * built from the first context.
 */
private var referenceNames: StudioReferenceNames? = null

/**
 * Entries are grouped consecutively: 1–16 filmParts, 17–21 bodyProtection, 22–27 ceramicPolish,
 * 28–32 glass, 33–40 interior and 41–44 other, giving 44 in total.
 */
internal val starterServiceResources: List<Pair<StudioServiceGroup, Int>> = listOf(
    StudioServiceGroup.filmParts to R.string.sw_seed_service_01,
    StudioServiceGroup.filmParts to R.string.sw_seed_service_02,
    StudioServiceGroup.filmParts to R.string.sw_seed_service_03,
    StudioServiceGroup.filmParts to R.string.sw_seed_service_04,
    StudioServiceGroup.filmParts to R.string.sw_seed_service_05,
    StudioServiceGroup.filmParts to R.string.sw_seed_service_06,
    StudioServiceGroup.filmParts to R.string.sw_seed_service_07,
    StudioServiceGroup.filmParts to R.string.sw_seed_service_08,
    StudioServiceGroup.filmParts to R.string.sw_seed_service_09,
    StudioServiceGroup.filmParts to R.string.sw_seed_service_10,
    StudioServiceGroup.filmParts to R.string.sw_seed_service_11,
    StudioServiceGroup.filmParts to R.string.sw_seed_service_12,
    StudioServiceGroup.filmParts to R.string.sw_seed_service_13,
    StudioServiceGroup.filmParts to R.string.sw_seed_service_14,
    StudioServiceGroup.filmParts to R.string.sw_seed_service_15,
    StudioServiceGroup.filmParts to R.string.sw_seed_service_16,
    StudioServiceGroup.bodyProtection to R.string.sw_seed_service_17,
    StudioServiceGroup.bodyProtection to R.string.sw_seed_service_18,
    StudioServiceGroup.bodyProtection to R.string.sw_seed_service_19,
    StudioServiceGroup.bodyProtection to R.string.sw_seed_service_20,
    StudioServiceGroup.bodyProtection to R.string.sw_seed_service_21,
    StudioServiceGroup.ceramicPolish to R.string.sw_seed_service_22,
    StudioServiceGroup.ceramicPolish to R.string.sw_seed_service_23,
    StudioServiceGroup.ceramicPolish to R.string.sw_seed_service_24,
    StudioServiceGroup.ceramicPolish to R.string.sw_seed_service_25,
    StudioServiceGroup.ceramicPolish to R.string.sw_seed_service_26,
    StudioServiceGroup.ceramicPolish to R.string.sw_seed_service_27,
    StudioServiceGroup.glass to R.string.sw_seed_service_28,
    StudioServiceGroup.glass to R.string.sw_seed_service_29,
    StudioServiceGroup.glass to R.string.sw_seed_service_30,
    StudioServiceGroup.glass to R.string.sw_seed_service_31,
    StudioServiceGroup.glass to R.string.sw_seed_service_32,
    StudioServiceGroup.interior to R.string.sw_seed_service_33,
    StudioServiceGroup.interior to R.string.sw_seed_service_34,
    StudioServiceGroup.interior to R.string.sw_seed_service_35,
    StudioServiceGroup.interior to R.string.sw_seed_service_36,
    StudioServiceGroup.interior to R.string.sw_seed_service_37,
    StudioServiceGroup.interior to R.string.sw_seed_service_38,
    StudioServiceGroup.interior to R.string.sw_seed_service_39,
    StudioServiceGroup.interior to R.string.sw_seed_service_40,
    StudioServiceGroup.other to R.string.sw_seed_service_41,
    StudioServiceGroup.other to R.string.sw_seed_service_42,
    StudioServiceGroup.other to R.string.sw_seed_service_43,
    StudioServiceGroup.other to R.string.sw_seed_service_44,
)

// Current service name resource mapped to the earlier name it replaced.
internal val previousServiceResources: Map<Int, Int> = mapOf(
    R.string.sw_seed_service_17 to R.string.sw_seed_service_17_alias,
    R.string.sw_seed_service_18 to R.string.sw_seed_service_18_alias,
    R.string.sw_seed_service_20 to R.string.sw_seed_service_20_alias,
)

/**
 * Each default's id is studioStableId of a fixed key string. The display functions below find a
 * default by comparing that id case-insensitively and also requiring the same kind. Symbol strings
 * are copied into StudioArticle unchanged.
 */
internal val defaultArticles = listOf(
    DefaultArticle(studioStableId("article:services"), R.string.sw_seed_article_services, StudioArticleKind.income, "wrench.and.screwdriver"),
    DefaultArticle(studioStableId("article:materials-sale"), R.string.sw_seed_article_materials_sale, StudioArticleKind.income, "shippingbox"),
    DefaultArticle(studioStableId("article:certificates"), R.string.sw_seed_article_certificates, StudioArticleKind.income, "gift"),
    DefaultArticle(studioStableId("article:rent"), R.string.sw_seed_article_rent, StudioArticleKind.expense, "house"),
    DefaultArticle(studioStableId("article:materials"), R.string.sw_seed_article_materials, StudioArticleKind.expense, "cube.box"),
    DefaultArticle(studioStableId("article:salary"), R.string.sw_seed_article_salary, StudioArticleKind.expense, "person"),
    DefaultArticle(studioStableId("article:ads"), R.string.sw_seed_article_ads, StudioArticleKind.expense, "megaphone"),
    DefaultArticle(studioStableId("article:utilities"), R.string.sw_seed_article_utilities, StudioArticleKind.expense, "bolt"),
    DefaultArticle(studioStableId("article:equipment"), R.string.sw_seed_article_equipment, StudioArticleKind.expense, "wrench"),
    DefaultArticle(studioStableId("article:taxes"), R.string.sw_seed_article_taxes, StudioArticleKind.expense, "building.columns"),
    DefaultArticle(studioStableId("article:other"), R.string.sw_seed_article_other, StudioArticleKind.expense, "ellipsis"),
)

/**
 * Only two defaults exist, one cash account and one bank account. Each is matched later by id and
 * kind in the same way as the articles.
 */
internal val defaultAccounts = listOf(
    DefaultAccount(studioStableId("account:cash"), R.string.sw_finance_cash, StudioMoneyAccountKind.cash),
    DefaultAccount(studioStableId("account:bank"), R.string.sw_finance_bank, StudioMoneyAccountKind.bank),
)

// Built once from the first context and reused afterwards.
@Synchronized
private fun studioReferenceNames(context: Context): StudioReferenceNames =
    referenceNames ?: StudioReferenceNames(context).also { referenceNames = it }

/**
 * The first call from any entry point builds the shared cache.
 */
fun studioStarterCatalogue(context: Context): List<StudioStarterService> =
    studioReferenceNames(context).starter

/**
 * Id, kind and symbol are copied as they are, and only the label goes through canonicalName. The
 * 11 defaults therefore map to 11 StudioArticle values in the same order.
 */
fun studioDefaultArticles(context: Context): List<StudioArticle> {
    val names = studioReferenceNames(context)
    return defaultArticles.map { StudioArticle(it.id, names.canonicalName(it.label), it.kind, it.symbol) }
}

/**
 * Mirrors studioDefaultArticles for the two default accounts.
 */
fun studioDefaultAccounts(context: Context): List<StudioMoneyAccount> {
    val names = studioReferenceNames(context)
    return defaultAccounts.map { StudioMoneyAccount(it.id, names.canonicalName(it.label), it.kind) }
}

/**
 * serviceLabel returns a resource id or null. A known name is shown as that resource's current
 * string. An unknown one, such as a typed "Custom wash", is returned unchanged.
 */
@Composable
fun studioServiceDisplayName(name: String): String {
    val context = LocalContext.current
    return studioReferenceNames(context).serviceLabel(name)?.let { stringResource(it) } ?: name
}

/**
 * A line with a null serviceID is shown verbatim, with no catalogue lookup.
 */
@Composable
fun studioOrderLineDisplayName(line: StudioOrderLine): String =
    if (line.serviceID == null) line.name else studioServiceDisplayName(line.name)

@Composable
fun studioArticleDisplayName(article: StudioArticle): String {
    // The id and the kind must both match. An article carrying a default id but a different kind
    // gets null here and keeps its stored name.
    val resource = defaultArticles.firstOrNull { it.id.equals(article.id, ignoreCase = true) && it.kind == article.kind }?.label
    // The matches check keeps a user's renamed default as typed. Only a name that still matches
    // the default's resource is replaced with the localized string.
    return if (resource != null && studioReferenceNames(LocalContext.current).matches(resource, article.name)) stringResource(resource) else article.name
}

@Composable
fun studioAccountDisplayName(account: StudioMoneyAccount): String {
    // The same id-plus-kind lookup as for articles, run against the two default accounts.
    val resource = defaultAccounts.firstOrNull { it.id.equals(account.id, ignoreCase = true) && it.kind == account.kind }?.label
    // As with articles, a renamed default account shows its stored name, and only a matching name
    // is localized.
    return if (resource != null && studioReferenceNames(LocalContext.current).matches(resource, account.name)) stringResource(resource) else account.name
}
