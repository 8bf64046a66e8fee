/*
 * A studio car whose constructor throws IllegalArgumentException unless id matches
 * tryOnIdentifier.
 */
package ru.rennono.inucar.feature.tryon

class TryOnStudioCar(val id: String, val title: String, val photo: ByteArray? = null) {
  init {
    require(tryOnIdentifier.matches(id))
  }
}
