/*
 * Returns the id of a StudioService, typed as that property declares.
 */
package ru.rennono.inucar.feature.studiowork

internal object RemoveServiceId {
    operator fun invoke(service: StudioService) = service.id
}
