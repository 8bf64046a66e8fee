/*
 * Looks up the text of each service, article and account label resource in every app language,
 * Russian first, and keeps those texts per resource id. The starter service list, the
 * name-to-label lookup and the match checks all read this one table, comparing names through the
 * normalized search key.
 */
package ru.rennono.inucar.feature.studiowork

import android.content.Context
import android.content.res.Configuration
import ru.rennono.inucar.feature.account.AppLanguage
import java.util.Locale

internal class StudioReferenceNames(context: Context) {
    private val serviceLabels = starterServiceResources.map { it.second } + previousServiceResources.values
    /**
     * Russian comes first, so the first text of every label is its Russian one, which
     * canonicalName and each starter service name rely on.
     */
    private val languages = listOf(AppLanguage.Russian) + AppLanguage.entries.filterNot { language -> language == AppLanguage.Russian }
    private val names = languages
        .map { language ->
            val configuration = Configuration(context.resources.configuration)
            configuration.setLocale(Locale.forLanguageTag(language.tag))
            context.createConfigurationContext(configuration).resources
        }.let { resources ->
            (serviceLabels + defaultArticles.map { item -> item.label } + defaultAccounts.map { item -> item.label })
                .associateWith { label -> resources.map { item -> item.getString(label) } }
        }

    val starter = starterServiceResources.map { (group, label) ->
        val values = names.getValue(label)
        // A label's earlier resource adds its translations as extra aliases, and a label without
        // one adds none.
        val previous = previousServiceResources[label]?.let(names::getValue).orEmpty()
        StudioStarterService(group, values.first(), (values.drop(1) + previous).distinct())
    }

    /**
     * If two labels share a normalized name, toMap keeps the later label for that key.
     */
    private val serviceLabelByName = serviceLabels
        .flatMap { label -> names.getValue(label).map { name -> studioServiceSearchKey(name) to label } }
        .toMap()

    private val namesByLabel = names.mapValues { (_, values) ->
        values.map(::studioServiceSearchKey).toSet()
    }

    fun canonicalName(label: Int) = names.getValue(label).first()
    fun serviceLabel(name: String) = serviceLabelByName[studioServiceSearchKey(name)]
    /**
     * Throws for a label id that is not in the table.
     */
    fun matches(label: Int, name: String) = studioServiceSearchKey(name) in namesByLabel.getValue(label)
}
