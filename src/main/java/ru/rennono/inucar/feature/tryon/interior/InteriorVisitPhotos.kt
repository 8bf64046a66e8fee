/*
 * Keeps at most one photo per visit key, tagged with the owner it was stored under; get and close
 * act only when the caller's owner matches.
 */
package ru.rennono.inucar.feature.tryon.interior

/**
 * Сохранённое фото привязывается к своему сеансу и владельцу.
 */
class InteriorVisitPhotos<Photo : Any> {
    /**
     * Maps visit key to (owner, photo); a null owner is a real owner and matches only null.
     */
    private val photos = mutableMapOf<String, Pair<String?, Photo>>()

    fun get(visit: String, owner: String?): Photo? =
        photos[visit]
            ?.takeIf { (photoOwner, _) -> photoOwner == owner }
            ?.second

    fun replace(visit: String, owner: String?, photo: Photo) {
        photos[visit] = owner to photo
    }

    fun close(visit: String, owner: String?) {
        if (photos[visit]?.first == owner) photos.remove(visit)
    }

    /**
     * Drops the photo when its stored owner differs from the given one, the inverse of close.
     */
    fun ownerChanged(visit: String, owner: String?) {
        if (photos[visit]?.first != owner) photos.remove(visit)
    }
}
