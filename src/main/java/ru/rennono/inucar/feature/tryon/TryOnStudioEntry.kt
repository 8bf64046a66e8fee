/*
 * Bundles an account, an optional car and two callbacks. The constructor rejects any accountId
 * that does not match tryOnIdentifier.
 */
package ru.rennono.inucar.feature.tryon

class TryOnStudioEntry(
  val accountId: String,
  val car: TryOnStudioCar?,
  val changeCar: () -> Unit,
  val saveResult: suspend (String, String, ByteArray) -> Boolean,
) {
  init {
    require(tryOnIdentifier.matches(accountId))
  }
}
