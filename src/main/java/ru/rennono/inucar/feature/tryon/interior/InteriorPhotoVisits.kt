/*
 * A ViewModel that owns one InteriorVisitPhotos of InteriorPhoto, so the photos survive
 * configuration changes.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.lifecycle.ViewModel

class InteriorPhotoVisits : ViewModel() {
    val photos = InteriorVisitPhotos<InteriorPhoto>()
}
