/*
 * Exposes referenceCatalog as a suspend function value for refreshReference.
 */
package ru.rennono.inucar.feature.tryon

internal fun TryOnApi.fetchReferenceCatalog(): suspend (String, String?) -> TryOnReferenceResponse =
    ::referenceCatalog
