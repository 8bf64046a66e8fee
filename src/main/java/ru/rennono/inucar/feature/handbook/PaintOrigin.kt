/*
 * Serializable origin tag; kotlinx.serialization writes constant names as written, such as
 * verifiedCatalog.
 */
package ru.rennono.inucar.feature.handbook

import kotlinx.serialization.Serializable

@Serializable
enum class PaintOrigin {
    verifiedCatalog,
    manual,
}
