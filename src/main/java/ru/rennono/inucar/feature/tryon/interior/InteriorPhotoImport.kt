/*
 * Models an import's outcome: either a ready photo or one of three outcomes that carry no data.
 */
package ru.rennono.inucar.feature.tryon.interior

sealed interface InteriorPhotoImport<out Photo> {
    data class Ready<out Photo>(val photo: Photo) : InteriorPhotoImport<Photo>
    /**
     * Typed with Nothing, so covariance lets these objects serve for any photo type.
     */
    data object Cancelled : InteriorPhotoImport<Nothing>
    data object ReadFailure : InteriorPhotoImport<Nothing>
    data object CameraUnavailable : InteriorPhotoImport<Nothing>
}
