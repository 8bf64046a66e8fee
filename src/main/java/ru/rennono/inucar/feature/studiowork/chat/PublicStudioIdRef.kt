/*
 * Returns a studio's publicId widened to Any?, the same shape as the key function ItemKeyAt
 * applies.
 */
package ru.rennono.inucar.feature.studiowork.chat

import ru.rennono.inucar.feature.studios.PublicStudio

private class PublicStudioIdRef : (PublicStudio) -> Any? {
    override fun invoke(studio: PublicStudio): Any? {
        return studio.publicId
    }
}
