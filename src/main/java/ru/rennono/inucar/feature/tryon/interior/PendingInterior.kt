/*
 * Receipt with JPEG bytes; data-class equality compares the array by identity.
 */
package ru.rennono.inucar.feature.tryon.interior

data class PendingInterior(val receipt: InteriorReceipt, val jpeg: ByteArray)
