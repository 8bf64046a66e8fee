package ru.rennono.inucar.feature.tryon.interior

import kotlinx.serialization.decodeFromString

import ru.rennono.inucar.feature.tryon.tryOnJson

/**
 * Декодирует interior-look из облака. Другой kind, повреждённый JSON или пустой выбор дают null.
 */
fun decodeInteriorCloudLook(kind: String?, lookJson: String): InteriorLook? {
    if (kind != "interior") return null
    // Any decoding or conversion exception becomes null, as does a look with no selection.
    return runCatching { tryOnJson.decodeFromString<InteriorRenderSelection>(lookJson).toLook() }
        .getOrNull()
        ?.takeIf { it.hasSelection }
}
