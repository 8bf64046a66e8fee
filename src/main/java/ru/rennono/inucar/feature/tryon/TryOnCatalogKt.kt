@file:JvmName("TryOnCatalogKt")

package ru.rennono.inucar.feature.tryon

/**
 * Toggles [option] in [selected]. When [group] returns a group for the option,
 * that group acts as a radio: picking another option of the same group
 * replaces the current one instead of stacking.
 */
internal fun toggleCatalogOption(
    selected: List<String>,
    option: CatalogOption,
    all: List<CatalogOption>,
    group: (CatalogOption) -> String?,
): List<String> {
    if (option.id in selected) return selected - option.id
    val g = group(option) ?: return selected + option.id
    // Example: A and B share group "rim". With [A, X] selected, picking B gives [X, B], so the
    // pick always lands last.
    val otherIds = all.filter { group(it) == g }.map { it.id }.toSet()
    return (selected - otherIds) + option.id
}
