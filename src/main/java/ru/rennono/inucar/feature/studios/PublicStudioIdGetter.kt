/*
 * Returns the publicId string of whichever PublicStudio it is given.
 */
package ru.rennono.inucar.feature.studios

private object PublicStudioIdGetter : (PublicStudio) -> String {
    override fun invoke(
        studio: PublicStudio,
    ): String = studio.publicId
}
