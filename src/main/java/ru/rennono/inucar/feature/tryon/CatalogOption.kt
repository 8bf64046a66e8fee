package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.Serializable

/**
 * Only id and labelRu are required; the other fields default to null, so input may omit them. In
 * getArt a wheel or bodykit preview wins over the "e-" id rule, e.g. "configurator/wheels/a.webp"
 * gives "Previews/Wheels/a.webp".
 */
@Serializable
data class CatalogOption(
    val id: String,
    val labelRu: String,
    val hex: String? = null,
    val hex2: String? = null,
    val scope: String? = null,
    val zone: String? = null,
    val kind: String? = null,
    val styleNote: String? = null,
    /** Путь к миниатюре (напр. "configurator/wheels/..."). */
    val preview: String? = null,
    val family: String? = null,
    /** Светопропускание тонировки (VLT). */
    val vlt: Int? = null,
    val serviceRef: String? = null,
) {
    /**
     * Путь к картинке плитки в assets; null, если подходящей картинки нет.
     */
    val art: String? get() = when {
        // фото колёс
        preview != null && preview.startsWith("configurator/wheels/") ->
            "Previews/Wheels/" + preview.substringAfterLast('/')   // assets/Previews/Wheels/<имя>
        // фото обвесов
        preview != null && preview.startsWith("configurator/bodykits/") ->
            "Previews/Bodykits/" + preview.substringAfterLast('/') // assets/Previews/Bodykits/<имя>
        // образы с id на "e-"
        id.startsWith("e-") -> "LookArt/$id.webp"
        else -> null
    }
}
